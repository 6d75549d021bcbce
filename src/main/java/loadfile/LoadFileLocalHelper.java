/*
 * Blocks a caller until a connected device returns a photo or file, then hands it back as ClipData
 * with read permission granted to the calling package. takeLocalPhoto and takeRemotePhoto each
 * create a PendingRequest under lock. The request note goes either through the message manager to
 * a Terminal or over a kept channel binding for a device id, and the caller then waits on lock for
 * up to 60 seconds. Result notes, cancel calls and channel callbacks wake the waiter by clearing
 * awaitingResult and notifying lock. If the wait ends with awaitingResult still set, a cancel note
 * is sent back to the device.
 */
package loadfile;

import app.mirror.util.SystemUtils;
import app.remote.ResourceManagerImpl;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.NoteMessage;

import java.util.ArrayList;

import app.lyra2.DeviceChannelManager;
import app.lyra2.ChannelBinding;
import app.lyra2.OutgoingPacket;
import app.lyra2.MessageSendCallback;

import app.mirror.util.RandomUtils;
import com.xiaomi.mirror.utils.ToastUtils;

import app.common.SettingsUtils;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;

import cast.control.DeviceRegistry;

import mirror.display.DisplayManagerImpl;

import app.report.MiReportUtils;

public class LoadFileLocalHelper {

	private final Object stateLock = new Object();
	/**
	 * Guards pending and is also the monitor that requestPhoto waits on. The wait releases it, so
	 * dispatchResult, cancelLoad and wakeUpPending can enter while a caller is blocked, and a
	 * second take call sees pending set and returns null.
	 */
	private final Object lock = new Object();
	/**
	 * The single in-flight request, or null when idle; read and replaced only while holding lock.
	 */
	private PendingRequest pending;
	/**
	 * Assigned only by takeRemotePhoto; in cancelLoad it selects matching by device id instead of
	 * waking regardless of device.
	 */
	private boolean lyraMode; // true if someone use lyra to request
	private boolean finishPending;

	/**
	 * The instance is created when the holder class is first initialised, which the JVM performs
	 * once and thread-safely.
	 */
	public static LoadFileLocalHelper getInstance() {
		return LocalHelperHolder.getInstance();
	}

	private LoadFileLocalHelper() {
	}

	/**
	 * Cancel photographing to receive new photo.
	 *
	 * @param deviceId device id of the target or null when need to cancel any device
	 */
	public void cancelLoad(String deviceId) {
		MirrorLogger.debug3("LoadFileLocalHelper", "cancelLoadFile");
		synchronized (lock) {
			// An empty deviceId cancels whatever is pending. A non-empty one must equal
			// pending.deviceId, or the id of the Terminal a request is bound to.
			if (pending == null || !TextUtils.isEmpty(deviceId) && !TextUtils.equals(deviceId, pending.deviceId)
					&& (pending.device == null || !TextUtils.equals(deviceId, pending.device.getId()))) {
				//no pending one  or id when requesting is different from request coming now
				// do nothing
				return;
			}
			// In lyra mode the wake-up re-checks the id against pending.deviceId, taking lock
			// again, which is reentrant. Otherwise a null device wakes the request whatever it is
			// bound to.
			if (lyraMode) {
				pending.wakeUpByDeviceId(deviceId);
			} else {
				pending.wakeUpWithDevice(null);
			}
			if (lyraMode && finishPending) {
				finishPending = false;
			}
			// Clearing pending here lets the next take call start; the woken caller sees pending
			// is no longer its request and leaves it untouched.
			pending = null;
		}
	}

	/**
	 * Request a photo from the connected device and return clipData as result. Current thread will be blocked
	 * until the result arrives or the request times out.
	 *
	 * @param callingPackage will authorize this package for the taken photo
	 * @param callingDisplay the target display
	 * @return clipData after taking photo
	 */
	public ClipData takeLocalPhoto(String callingPackage, int callingDisplay) {
		synchronized (lock) {
			// When a request is already pending, the method falls through and returns null without
			// waiting.
			if (pending == null) {
				int screenId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(callingDisplay);
				// A PC Terminal from the connection manager is preferred. Otherwise a connected
				// lyra PC terminal is used by device id only, so requestPhoto takes its
				// channel-binding path.
				Terminal pcTerminal = ConnectionManagerImpl.getInstance().findPcTerminal();
				if (pcTerminal != null) {
					// Type 0 is carried in the request note; the receiving LoadFileRemoteHelper
					// answers type 0 by launching bridge action 1.
					pending = new PendingRequest(callingPackage, screenId,
							0, RandomUtils.nextRandomLong(), pcTerminal);
				} else {
					LyraManager lyraManager = LyraManager.getInstance();
					if (lyraManager != null && lyraManager.isConnected()) {
						Terminal pcLyraTerminal = lyraManager.getPcTerminal();
						if (pcLyraTerminal != null && pcLyraTerminal.isConnected()) {
							pending = new PendingRequest(callingPackage, screenId,
									0, RandomUtils.nextRandomLong(), pcLyraTerminal.getDeviceId());
						}
					}
				}
				PendingRequest request = pending;
				// Null when neither a PC Terminal nor a connected lyra PC terminal was found, so
				// nothing is sent.
				if (request == null) {
					return null;
				}
				// blocks on lock until the result arrives or the request times out
				ClipData clipData = request.requestPhoto();
				// cancelLoad may already have cleared pending during the wait, so pending is reset
				// only if it still holds this request.
				if (pending == request) {
					pending = null;
				}
				return clipData;
			}
		}
		return null;
	}

	/**
	 * Sends a cancel note for screenId and picks its route from lyraMode, the request's id and the
	 * passed id. It reads pending's session id, so it must run while the request is still pending.
	 */
	private void sendCancelNote(int screenId, String deviceId) {
		NoteMessage cancelNoteMessage = NoteMessage.generateCancelNoteMessage(screenId, 1);
		// With no device id to target, the note goes to the first terminal matching the
		// advertised-PC or local-network predicate.
		if ((!lyraMode || TextUtils.isEmpty(pending.deviceId)) && TextUtils.isEmpty(deviceId)) {
			MessageManagerImpl.get().send(cancelNoteMessage,
					pending.sessionId, ConnectionManagerImpl.getInstance()
							.findTerminal(ConnectionManagerImpl.IS_ADV_PC_TERMINAL
									.or(ConnectionManagerImpl.IS_LOCAL_NET_TERMINAL)));
		} else {
			// Falls back to the request's own device id, which the Terminal constructor leaves
			// null.
			if (TextUtils.isEmpty(deviceId)) {
				synchronized (lock) {
					deviceId = pending.deviceId;
				}
			}
			// A Terminal known to the connection manager is used first; otherwise the note travels
			// over the device's channel binding.
			Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
			if (terminal != null) {
				MessageManagerImpl.get().send(cancelNoteMessage, pending.sessionId, terminal);
			} else {
				LyraManager lyraManager = LyraManager.getInstance();
				if (lyraManager != null && lyraManager.isConnected()) {
					ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
					if (channelBinding != null) {
						// Over the channel the session id travels inside the message, so it is set
						// before the packet is built.
						cancelNoteMessage.setSessionId(pending.sessionId);
						// Sent with no send or progress callbacks, so failures of the cancel are
						// not observed.
						channelBinding.sendMessage(new OutgoingPacket() {
							@Override
							public MessageSendCallback getTarget() {
								return null;
							}

							@Override
							public Packet getPacket() {
								return LyraUtils.packetFromBytes(cancelNoteMessage);
							}

							@Override
							public PacketTransferProgressCallback getProgressCallback() {
								return null;
							}

							@Override
							public int getClassType() {
								return cancelNoteMessage.getClassType();
							}
						});
					}
				} else {
					MirrorLogger.error3("LoadFileLocalHelper", "error takePhotoCancel " + deviceId);
				}
			}
		}
	}

	/**
	 * Maps the display to a screen id the same way the take methods do, so the cancel names the
	 * same screen as the request.
	 */
	private void sendCancelForScreen(int callingDisplay, String deviceId) {
		sendCancelNote(DisplayManagerImpl.getInstance().getScreenIdByDisplay(callingDisplay), deviceId);
	}

	/**
	 * Handles an incoming load-file note message.
	 *
	 * @param noteMessage message
	 */
	public void onNoteMessage(NoteMessage noteMessage) {
		// Action 1 carries a result. Action 2 is a cancel from the device and wakes any pending
		// request, because a null id matches every request. Other actions are ignored.
		switch (noteMessage.action) {
			case 1:
				dispatchResult(noteMessage);
				break;
			case 2:
				cancelLoad(null);
				break;
		}
	}

	/**
	 * A result arriving with no pending request is dropped. setResult runs inside lock, which its
	 * notify requires.
	 */
	private void dispatchResult(NoteMessage noteMessage) {
		synchronized (lock) {
			if (pending != null) {
				pending.setResult(noteMessage);
			}
		}
	}

	/**
	 * Cancel a pending request of the caller.
	 *
	 * @param callingPackage  the calling package, only logged
	 * @param callingDisplay the target display
	 * @param callingDeviceId the target device
	 */
	public void cancelForCaller(String callingPackage, int callingDisplay, String callingDeviceId) {
		MirrorLogger.debug3("LoadFileLocalHelper", "callingPackage=" + callingPackage + ",displayId=" + callingDisplay + ",deviceId=" + callingDeviceId);
		synchronized (lock) {
			if (pending == null) {
				return;
			}
			// The cancel note is sent before cancelLoad because sendCancelNote reads the session
			// id from pending, which cancelLoad then clears.
			sendCancelForScreen(callingDisplay, callingDeviceId);
			cancelLoad(callingDeviceId);
		}
	}

	/**
	 * Request a remote file.
	 *
	 * @param callingPackage  will authorize this package for the taken photo
	 * @param callingDisplay the target display
	 * @param callingDeviceId the target device
	 * @return clipData after taking photo
	 */
	public ClipData takeRemotePhoto(String callingPackage, int callingDisplay, String callingDeviceId) {
		// With the connectivity switch off, the user gets a toast and the caller gets null.
		if (!SettingsUtils.isConnectivityServiceEnabled()) {
			ToastUtils.showLongToastResId(R.string.transfer_file_permission_toast);
			MirrorLogger.debug3("LoadFileLocalHelper", "total switch is closed.");
			return null;
		}
		// Reset on every call and set to true only when the device has no Terminal but does have a
		// channel binding.
		lyraMode = false;
		Terminal target;
		if (TextUtils.isEmpty(callingDeviceId)) {
			target = ConnectionManagerImpl.getInstance().findPcGroupTerminal();
			if (target == null) {
				ToastUtils.showLongToastResId(R.string.transfer_file_permission_toast);
				return null;
			}

			// Waits up to 30000 ms for the group session; any state other than 0 aborts the
			// request.
			if (ConnectionManagerImpl.getInstance().getGroupSessionForAdv(target)
					.awaitState(30000) != 0) {
				ToastUtils.showLongToastResId(R.string.transfer_file_permission_toast);
				return null;
			}
		} else {
			target = ConnectionManagerImpl.getInstance().findTerminalById(callingDeviceId);
			if (target == null) {
				// With no Terminal for the id, a channel binding is the only remaining route;
				// without one the call fails.
				if (DeviceRegistry.getChannelBinding(callingDeviceId) == null) {
					ToastUtils.showLongToastResId(R.string.transfer_file_permission_toast);
					MirrorLogger.debug3("LoadFileLocalHelper", "no lyra devices.");
					return null;
				} else {
					lyraMode = true;
				}
			}
			// The session wait applies only to the Terminal path; in lyra mode the channel is kept
			// inside requestPhoto.
			if (!lyraMode && ConnectionManagerImpl.getInstance().getGroupSessionForAdv(target)
					.awaitState(30000) != 0) {
				ToastUtils.showLongToastResId(R.string.transfer_file_permission_toast);
				return null;
			}
		}

		synchronized (lock) {
			if (pending == null) {
				int screenId = DisplayManagerImpl.getInstance().getScreenIdByDisplay(callingDisplay);
				if (lyraMode) {
					pending = new PendingRequest(callingPackage, screenId,
							1, RandomUtils.nextRandomLong(), callingDeviceId);
				} else {
					// Type 1 is the request type the receiving side handles with a dialog or
					// bridge action 2.
					pending = new PendingRequest(callingPackage, screenId,
							1, RandomUtils.nextRandomLong(), target);
				}
				PendingRequest request = pending;
				// blocks on lock until the result arrives or the request times out
				ClipData clipData = request.requestPhoto();
				if (pending == request) {
					pending = null;
				}
				return clipData;
			}
		}
		return null;
	}

	/**
	 * Holder class so the singleton is built lazily on the first getInstance call.
	 */
	private static abstract class LocalHelperHolder {
		private static final LoadFileLocalHelper instance = new LoadFileLocalHelper();

		public static LoadFileLocalHelper getInstance() {
			return instance;
		}
	}

	/**
	 * Wake up the pending photo request of the given remote device.
	 *
	 * @param remoteDevice the device, or null to wake up any pending request
	 */
	public void wakeUpPending(RemoteDevice remoteDevice) {
		// A null device wakes any pending request; otherwise wakeUpWithDevice compares it with the
		// request's device.
		synchronized (lock) {
			if (pending != null) {
				pending.wakeUpWithDevice(remoteDevice);
			}
		}
	}

	/**
	 * One request's routing (a bound device or just a device id), its session id and its outcome.
	 * The outer class keeps at most one instance in pending at a time.
	 */
	private class PendingRequest {
		final String callingPackage;
		/**
		 * Set only by the id constructor; null for requests bound to a Terminal.
		 */
		String deviceId;
		private final int screenId;
		private final int type;
		/**
		 * Stays true until a result or wake-up arrives; if still true after the wait, requestPhoto
		 * treats it as a timeout.
		 */
		boolean awaitingResult = true;
		/**
		 * Stays null unless the result contained at least one item with a URI.
		 */
		private ClipData resultData;
		/**
		 * Random per request and attached to the request note and to any cancel note.
		 */
		final long sessionId;
		/**
		 * Holds the Terminal from the first constructor, because the constructor assigns a
		 * Terminal to this field.
		 */
		private RemoteDevice device;
		/**
		 * Non-null only between keepChannel and the release after the wait, so release uses the
		 * same callback object.
		 */
		private DeviceChannelManager.ChannelCallback channelCallback;

		private PendingRequest(String callingPackage, int screenId, int type, long sessionId, Terminal device) {
			this.callingPackage = callingPackage;
			this.screenId = screenId;
			this.type = type;
			this.sessionId = sessionId;
			this.device = device;
		}

		private PendingRequest(String callingPackage, int screenId, int type, long sessionId, String deviceId) {
			this.callingPackage = callingPackage;
			this.screenId = screenId;
			this.type = type;
			this.sessionId = sessionId;
			this.deviceId = deviceId;
		}

		/**
		 * Must be called holding lock, since lock.wait needs the monitor. The Terminal path sends
		 * the request at once. The id path first keeps the channel and sends only from
		 * onKeepSucceeded.
		 */
		private ClipData requestPhoto() {
			if (device != null) {
				MessageManagerImpl.get().send(NoteMessage.generateRequestNoteMessage(screenId, type), sessionId, device);
			} else {
				final ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
				// With no binding nothing is sent, and the wait below runs its full 60 seconds
				// before a cancel note goes out.
				if (binding != null) {
					channelCallback = new DeviceChannelManager.ChannelCallback() {

						@Override
						public void onKeepSucceeded(Channel channel) {

							final NoteMessage request = NoteMessage.generateRequestNoteMessage(screenId, type);
							request.setSessionId(sessionId);
							//just send packet, wait the result call back
							binding.sendPacketWithOptions(new OutgoingPacket() {
								@Override
								public MessageSendCallback getTarget() {
									return new MessageSendCallback() {
										@Override
										public void onSendFailed(int reason) {
											// A failed send wakes the waiter early instead of
											// leaving it for the full timeout.
											wakeUpByDeviceId(deviceId);
										}
									};
								}

								@Override
								public Packet getPacket() {
									return LyraUtils.packetFromBytes(request);
								}

								@Override
								public PacketTransferProgressCallback getProgressCallback() {

									return new PacketTransferProgressCallback() {
										@Override
										public void onPacketTransferProgressUpdate(Packet packet, PacketTransferProgress progress) {
											int progressState = progress.getTransferState();
											if (progressState == 2
													|| progressState == 3) {
												// Waking here clears awaitingResult, so requestPhoto
												// returns null without sending a cancel note.
												wakeUpByDeviceId(deviceId);
											}
										}
									};
								}

								@Override
								public int getClassType() {
									return request.getClassType();
								}
							}, false, false);

						}

						@Override
						public void onKeepFailed(int errorCode, boolean pending) {
							// Keep failure or channel release ends the wait early, with the same
							// no-cancel outcome.
							wakeUpByDeviceId(deviceId);

						}

						@Override
						public void onChannelRelease(Channel channel, int errorCode) {
							wakeUpByDeviceId(deviceId);

						}
					};
					MirrorLogger.debug3("LoadFileLocalHelper", "keepChannel by LoadFileLocalHelper. deviceId:" + deviceId);
					binding.keepChannel(channelCallback);
				}
			}
			try {
				// Waits at most 60000 ms and releases lock meanwhile. An interrupt or spurious
				// wake also ends the wait; awaitingResult then still true counts as a timeout.
				lock.wait(60000);
			} catch (InterruptedException ignore) {
			}
			// The kept channel is released after every wait, whatever the outcome, by looking the
			// binding up again.
			if (channelCallback != null) {
				ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
				if (channelBinding != null) {
					MirrorLogger.debug3("LoadFileLocalHelper", "releaseChannel by LoadFileLocalHelper. deviceId:" + deviceId);
					channelBinding.releaseChannel(channelCallback); //use releaseChannel to release
				}
				channelCallback = null;
			}

			if (awaitingResult) {
				MirrorLogger.debug3("LoadFileLocalHelper", "timeout and notify phone cancel takingPhoto");
				// Passes this request's deviceId, null on the Terminal path, so sendCancelNote
				// chooses the route itself.
				sendCancelNote(screenId, deviceId);
			}
			return resultData;
		}

		/**
		 * Starts the transfer of the described data and builds ClipData. Every item URI gets read
		 * permission for callingPackage and the current user; for three items with one lacking a
		 * URI, two are granted. The finally block always clears awaitingResult and notifies, so
		 * the waiter returns even if building fails.
		 */
		private void setResult(NoteMessage noteMessage) {
			MirrorLogger.debug3("LoadFileLocalHelper", "setResultLocked:" + noteMessage);
			try {
				if (noteMessage.data != null) {
					ResourceManagerImpl.getInstance().startTransfer(noteMessage.data);
					ClipData result = ResourceManagerImpl.getInstance().buildClipData(noteMessage.data, false);
					if (result != null) {
						ArrayList<Uri> uriList = new ArrayList<>(result.getItemCount());
						for (int i = 0; i < result.getItemCount(); i++) {
							ClipData.Item item = result.getItemAt(i);
							if (item.getUri() != null) {
								uriList.add(item.getUri());
							}
						}
						// When no item has a URI, resultData stays null and the caller receives
						// null.
						if (!uriList.isEmpty()) {
							Mirror.getApp().getMirrorManager()
									.grantUriPermissionsToPackage(uriList, Process.myUid(),
											callingPackage, SystemUtils.getCurrentUserId(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
							resultData = result;
							MiReportUtils.reportTip("photo_finish", "758.32.0.1.31637");
						}
					} else {
						MirrorLogger.warn3("LoadFileLocalHelper", "clipData is null");
					}
				}
			} finally {
				try {
					awaitingResult = false;
					lock.notify();
				} catch (IllegalMonitorStateException e) {
					e.printStackTrace();
				}
				if (lyraMode && finishPending) {
					finishPending = false;
				}
			}
		}

		private void wakeUpWithDevice(RemoteDevice device) {
			MirrorLogger.debug3("LoadFileLocalHelper", "wakeUpLocked:" + device);
			// A null device wakes any request; otherwise the request is woken only when the device
			// equals its own. The caller must hold lock for notify.
			if (device == null || device.equals(this.device)) {
				try {
					awaitingResult = false;
					lock.notify();
				} catch (IllegalMonitorStateException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Takes lock itself because channel callbacks call it from other threads.
		 */
		private void wakeUpByDeviceId(String deviceId) {
			MirrorLogger.debug3("LoadFileLocalHelper", "wakeUpLockedByDeviceId:" + deviceId);
			synchronized (lock) {
				// The pending == this check makes callbacks from an older request do nothing, and
				// an empty id matches any request.
				if (pending == this && (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, pending.deviceId))) {
					try {
						awaitingResult = false;
						lock.notify();
					} catch (IllegalMonitorStateException e) {
						e.printStackTrace();
					}
					if (lyraMode && finishPending) {
						finishPending = false;
					}
				}
			}
		}
	}
}
