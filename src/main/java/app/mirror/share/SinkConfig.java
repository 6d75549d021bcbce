package app.mirror.share;

import mirror.display.DisplayConfig;

/**
 * Describes the remote mirror sink geometry and rendering hints.
 */
public class SinkConfig {
	public int screenId;
	public int width;
	public int height;
	public float aspectRatio;
	public boolean hasNavBar;
	public boolean secure;
	public boolean isLandscape;
	public boolean isFlipped;
	public boolean isFold;
	public DisplayConfig.CornerRadii roundCorners;

	/**
	 * roundCorners stays null here.
	 */
	public SinkConfig() {
		screenId = 0;
		width = 0;
		height = 0;
		// 2.1666667 is about 13:6, so isWideAspect() is true for a fresh config.
		aspectRatio = 2.1666667f;
		hasNavBar = false;
		secure = false;
		isLandscape = false;
		isFlipped = false;
		isFold = false;
	}

	/**
	 * The source must be non-null; every field, including roundCorners, is taken from it.
	 */
	public SinkConfig(SinkConfig config) {
		copyFrom(config);
	}

	/**
	 * @return True when the screen id is 0.
	 */
	public boolean isDefaultScreen() {
		return screenId == 0;
	}

	/**
	 * @return True when the aspect ratio is greater than 1.
	 */
	public boolean isWideAspect() {
		// A ratio of exactly 1.0 does not count as wide.
		return aspectRatio > 1.0f;
	}

	/**
	 * Copies all remote sink fields.
	 *
	 * @param config Source sink configuration.
	 */
	public void copyFrom(SinkConfig config) {
		this.screenId = config.screenId;
		this.width = config.width;
		this.height = config.height;
		this.aspectRatio = config.aspectRatio;
		this.hasNavBar = config.hasNavBar;
		this.secure = config.secure;
		this.isLandscape = config.isLandscape;
		this.isFlipped = config.isFlipped;
		this.isFold = config.isFold;
		// A null source leaves this null; otherwise the result of clone() is stored rather than
		// the source's reference.
		if (config.roundCorners == null) {
			roundCorners = null;
		} else {
			roundCorners = config.roundCorners.clone();
		}
	}

	/**
	 * Formats the sink object for mirror logs.
	 *
	 * @return Human-readable summary of all fields.
	 */
	@Override
	public String toString() {
		return "SinkConfig{" +
				"screenId=" + screenId +
				", width=" + width +
				", height=" + height +
				", aspectRatio=" + aspectRatio +
				", hasNavBar=" + hasNavBar +
				", secure=" + secure +
				", isLandscape=" + isLandscape +
				", isFlipped=" + isFlipped +
				", isFold=" + isFold +
				", roundCorners=" + roundCorners +
				'}';
	}
}
