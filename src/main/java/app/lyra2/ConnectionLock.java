/*
 * Coordinates this process's use of a shared DrariRo lock on the local device's P2P resource, held
 * under the tag "mirror". Callers, the DrariRo callbacks and lock status updates all post messages
 * to one HandlerThread, where LockHandler runs a state machine over state, pendingRequests,
 * grantedRequests and requestingDeviceId, so those are only touched on that thread. Requests from
 * the device that started an acquisition share it, and a request from another device denies the
 * waiting requests or releases the current holders. The lock is created only after registerContext
 * finds a context, and before DrariRo revokes it, its callback thread blocks until the handler has
 * told the holders.
 */
package app.lyra2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.drariro.kit.lock.LockProviderFacade;
import com.drariro.kit.lock.LockStatusListener;
import com.drariro.kit.lock.DrariRoLock;
import com.drariro.kit.lock.DrariRoLockCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.common.SlaveWifiUtils;
import app.context.PageCache;

/**
 * Serializes lock requests of this process on the DrariRo P2P lock.
 */
public class ConnectionLock {
	private static final String LOG_TAG = "ConnectionLock";

	private HandlerThread handlerThread = new HandlerThread("ConnectionLock");
	private LockState state;
	private LockHandler handler;
	/**
	 * Device whose requests own the current or pending acquisition; a request from any other
	 * device displaces them.
	 */
	private String requestingDeviceId;
	/**
	 * Requests waiting for a DrariRo grant while LOCKING.
	 */
	private List<LockRequest> pendingRequests = new ArrayList<>();
	/**
	 * Requests that got onAcquired and are not yet released; emptied on a device switch or on
	 * MSG_RELEASE_ALL.
	 */
	private List<LockRequest> grantedRequests = new ArrayList<>();

	/**
	 * Handshake flag between onBeforeLockRevoke and the handler; volatile because it is set on the
	 * DrariRo thread and cleared on the handler thread.
	 */
	private volatile boolean revoking;
	private final Object revokeMonitor = new Object();
	private Context context;
	private volatile DrariRoLock drariroLock;

	/**
	 * Tag of the current lock holder.
	 *
	 * {@link #lockHolderTag} is only written and read on the handler thread.
	 */
	private String lockHolderTag;
	/**
	 * Holds WeakReferences to LockTagListener, so registering does not keep a listener alive.
	 */
	private List tagListeners = new ArrayList();
	private final Object listenersLock = new Object();

	/**
	 * IDLE moves to LOCKING on an accepted requestLock. LOCKING moves to LOCKED on a grant, or
	 * back to IDLE on a denial. LOCKED moves to RELEASING before DrariRo revokes, and RELEASING
	 * returns to IDLE once the revoke completes.
	 */
	public enum LockState {
		IDLE,
		LOCKING,
		LOCKED,
		RELEASING
	}

	private static abstract class SingletonHolder {
		/**
		 * Built on first use of getInstance, which also starts the handler thread at that moment.
		 */
		private static ConnectionLock INSTANCE = new ConnectionLock();

		public static ConnectionLock getInstance() {
			return INSTANCE;
		}
	}

	public static ConnectionLock getInstance() {
		return ConnectionLock.SingletonHolder.getInstance();
	}

	/**
	 * A request counts as active while its callback is non-null. notifyReleased clears it, after
	 * which the handler drops any further message carrying this request and checkLock reports
	 * unavailable.
	 */
	public static class LockRequest {
		private LockCallback callback;

		LockRequest(LockCallback callback) {
			this.callback = callback;
		}

		static void deny(LockRequest request) {
			request.notifyDenied();
		}

		static void acknowledge(LockRequest request) {
			request.notifyAcknowledged();
		}

		static void markGranted(LockRequest request) {
			request.notifyGranted();
		}

		static void release(LockRequest request) {
			request.notifyReleased();
		}

		static boolean isActive(LockRequest request) {
			return request.hasCallback();
		}

		/**
		 * Runs on the handler thread after messages already queued, so the answer reflects
		 * releases posted earlier.
		 */
		public void checkLock(final LockAvailabilityCallback listener) {
			Log.d(LOG_TAG, "checkLock");
			ConnectionLock.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (hasCallback()) {
						listener.onAvailable();
					} else {
						listener.onUnavailable();
					}
				}
			});
		}

		private boolean hasCallback() {
			return callback != null;
		}

		private void notifyGranted() {
			callback.onGranted();
		}

		private void notifyAcknowledged() {
			callback.onAcquired(this);
		}

		private void notifyDenied() {
			callback.onDenied();
		}

		private void notifyReleased() {
			callback.onReleased();
			callback = null;
		}

		/**
		 * Posts MSG_MSG_REQUIRE_UNLOCK for this request. In LOCKED, a holder gets onGranted then
		 * onReleased, and the last holder leaving asks DrariRo to unlock. Does nothing once
		 * released.
		 */
		public void resubmit() {
			if (callback != null) {
				ConnectionLock.getInstance().postLockRequest(this);
			}
		}
	}

	public class LockHandler extends Handler {
		LockHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			Log.d(LOG_TAG, "LockMsgHandler handle:" + message);
			// Init, release and tag updates are handled in every state; request and unlock
			// messages whose request is already released are dropped before the state switch.
			if (message.what == MSG_INIT) {
				createDrariroLock();
				return;
			} else if (message.what == MSG_RELEASE) {
				if (drariroLock != null) {
					drariroLock.release();
				}
				return;
			} else if (message.what == MSG_UPDATE_TAG) {
				updateLogTag();
				return;
			} else if ((message.what == MSG_MSG_REQUEST_LOCK || message.what == MSG_MSG_REQUIRE_UNLOCK) &&
						!LockRequest.isActive((LockRequest) message.obj)) {
				return;
			}
			switch (state) {
				case IDLE: {
					if (message.what == MSG_MSG_REQUEST_LOCK) {
						LockRequest lockRequest = (LockRequest) message.obj;
						String deviceId = message.getData().getString(KEY_DEVICE_ID);
						if (drariroLock != null) {
							// A result of 0 means the request was accepted. Callers then wait in
							// pendingRequests until DrariRo grants or denies.
							int result = drariroLock.requestLock();
							if (result == 0) {
								pendingRequests.add(lockRequest);
								requestingDeviceId = deviceId;
								state = LockState.LOCKING;
							} else {
								Log.e(LOG_TAG, "requestLock fail. " + result);
								LockRequest.deny(lockRequest);
							}
						} else {
							Log.e(LOG_TAG, "Lock is not inited.");
							LockRequest.deny(lockRequest);
						}
					} else {
						Log.e(LOG_TAG, "IDLE unexpected msg:" + message.what);
					}
					break;
				}
				case LOCKING: {
					switch (message.what) {
						case MSG_MSG_REQUEST_LOCK: {
							LockRequest lockRequest = (LockRequest) message.obj;
							String deviceId = message.getData().getString(KEY_DEVICE_ID);
							// TextUtils.equals treats two null ids as the same device. For another
							// device the DrariRo request already issued is kept and only its
							// receivers change. Example: A waits, B arrives, A gets onDenied and B
							// alone waits for the same grant.
							if (TextUtils.equals(deviceId, requestingDeviceId)) {
								pendingRequests.add(lockRequest);
							} else {
								for (LockRequest request : pendingRequests) {
									LockRequest.deny(request);
								}
								pendingRequests.clear();
								pendingRequests.add(lockRequest);
								requestingDeviceId = deviceId;
							}
							break;
						}
						case MSG_MSG_REQUIRE_UNLOCK:
							Log.e(LOG_TAG, "get MSG_MSG_REQUIRE_UNLOCK in LOCKING State");
							break;
						case MSG_LOCK_ACQUIRED: {
							for (LockRequest request : pendingRequests) {
								LockRequest.acknowledge(request);
							}
							grantedRequests.addAll(pendingRequests);
							pendingRequests.clear();
							state = LockState.LOCKED;
							// Update lock tag.
							updateLogTag();
							// With nobody to receive the lock, it is handed straight back and the
							// state moves to RELEASING.
							if (grantedRequests.isEmpty()) {
								drariroLock.requestUnlock();
								state = LockState.RELEASING;
							}
							break;
						}
						case MSG_LOCK_DENIED: {
							for (LockRequest request : pendingRequests) {
								LockRequest.deny(request);
							}
							pendingRequests.clear();
							requestingDeviceId = null;
							state = LockState.IDLE;
							break;
						}
						default:
							Log.e(LOG_TAG, "LOCKING unexpected msg:" + message.what);
							break;
					}
					break;
				}
				case LOCKED: {
					switch (message.what) {
						case MSG_MSG_REQUEST_LOCK: {
							LockRequest request = (LockRequest) message.obj;
							String deviceId = message.getData().getString(KEY_DEVICE_ID);

							// A new device takes over the held lock without a new DrariRo request,
							// after each current holder gets onGranted then onReleased. A request
							// from the same device just joins the holders.
							if (!TextUtils.equals(deviceId, requestingDeviceId)) {
								for (LockRequest lockRequest : grantedRequests) {
									LockRequest.markGranted(lockRequest);
									LockRequest.release(lockRequest);
								}
								grantedRequests.clear();
								requestingDeviceId = deviceId;
							}
							LockRequest.acknowledge(request);
							grantedRequests.add(request);
							break;
						}
						case MSG_MSG_REQUIRE_UNLOCK: {
							LockRequest lockRequest = (LockRequest) message.obj;
							if (grantedRequests.remove(lockRequest)) {
								LockRequest.markGranted(lockRequest);
								LockRequest.release(lockRequest);

								// The last release asks DrariRo to unlock, but the state stays
								// LOCKED. The move to RELEASING comes with
								// MSG_REQUIRE_DRARIRO_UNLOCK.
								if (grantedRequests.isEmpty()) {
									drariroLock.requestUnlock();
								}
							}
							break;
						}
						case MSG_REQUIRE_DRARIRO_UNLOCK: {
							// Holders get onGranted but are not released yet; that happens on
							// MSG_RELEASE_ALL after DrariRo reports the revoke.
							for (LockRequest lockRequest : grantedRequests) {
								LockRequest.markGranted(lockRequest);
							}
							state = LockState.RELEASING;
							// Wakes the DrariRo thread blocked in onBeforeLockRevoke.
							synchronized (revokeMonitor) {
								revoking = false;
								revokeMonitor.notify();
							}
							break;
						}
						default:
							Log.e(LOG_TAG, "LOCKED unexpected msg:" + message.what);
							break;
					}
					break;
				}
				case RELEASING: {
					switch (message.what) {
						case MSG_MSG_REQUEST_LOCK: {
							LockRequest request = (LockRequest) message.obj;
							// Requests are not queued while the lock is being given up; the caller
							// gets onDenied.
							LockRequest.deny(request);
							break;
						}
						// Holders are released together by MSG_RELEASE_ALL, so single unlocks are
						// ignored here.
						case MSG_MSG_REQUIRE_UNLOCK:
							break;
						case MSG_REQUIRE_DRARIRO_UNLOCK: {
							// Wakes the DrariRo thread blocked in onBeforeLockRevoke.
							synchronized (revokeMonitor) {
								revoking = false;
								revokeMonitor.notify();
							}
							break;
						}
						case MSG_RELEASE_ALL: {
							for (LockRequest request : grantedRequests) {
								LockRequest.release(request);
							}
							grantedRequests.clear();
							requestingDeviceId = null;
							state = LockState.IDLE;

							updateLogTag();
							break;
						}
						default:
							Log.e(LOG_TAG, "RELEASING unexpected msg:" + message.what);
							break;
					}
					break;
				}
				default:
					break;
			}
			super.handleMessage(message);
		}
	}

	private ConnectionLock() {

		// The thread must be started before getLooper, and the handler must exist before
		// registerContext, which may post MSG_INIT at once.
		handlerThread.start();
		state = LockState.IDLE;
		handler = new LockHandler(handlerThread.getLooper());
		registerContext();
	}

	private void postInitLock() {
		Message.obtain(handler, MSG_INIT).sendToTarget();
	}

	private void postLockRequest(LockRequest lockRequest) {
		Message msg = Message.obtain(handler, ConnectionLock.MSG_MSG_REQUIRE_UNLOCK);
		msg.obj = lockRequest;
		msg.sendToTarget();
	}

	private Handler getHandler() {
		return handler;
	}

	public void requestLock(final String deviceId, final LockCallback callback) {
		Log.d(LOG_TAG, "requestLock " + deviceId);
		// The message is still posted, but the handler drops a request without a callback as
		// inactive, so nothing is reported back.
		if (callback == null) {
			Log.e(LOG_TAG, "Get empty callback in requestLock, ignore.");
		}

		Message msg = Message.obtain(handler, ConnectionLock.MSG_MSG_REQUEST_LOCK);
		msg.obj = new LockRequest(callback);
		Bundle data = new Bundle();
		data.putString(KEY_DEVICE_ID, deviceId);
		msg.setData(data);
		msg.sendToTarget();
	}

	private static final String KEY_DEVICE_ID = "device_id";

	private static final int MSG_MSG_REQUEST_LOCK = 0;
	private static final int MSG_MSG_REQUIRE_UNLOCK = 1;
	private static final int MSG_LOCK_ACQUIRED = 2;
	private static final int MSG_LOCK_DENIED = 3;
	private static final int MSG_REQUIRE_DRARIRO_UNLOCK = 4;
	private static final int MSG_RELEASE_ALL = 6;
	private static final int MSG_UPDATE_TAG = 7;
	private static final int MSG_INIT = 8;
	private static final int MSG_RELEASE = 9;


	public void release() {
        Message.obtain(handler, MSG_RELEASE).sendToTarget();

		// quitSafely still delivers messages already due, so the MSG_RELEASE posted above runs
		// first. Messages posted after the quit are not delivered.
		handlerThread.quitSafely();
	}

	/**
	 * Retries once a context becomes available.
	 */
	private void registerContext() {
		// When no context is available yet, the listener calls registerContext again on attach;
		// once one is found it is stored and MSG_INIT creates the lock on the handler thread.
		Context obtainedContext = PageCache.getInstance().obtainContext(new PageCache.ContextListener() {
			@Override
			public void onAttached(Context context) {
				registerContext();
			}
		});
		if (obtainedContext == null) {
			return;
		}
		context = obtainedContext;
		postInitLock();
	}

	private void createDrariroLock() {
		// Runs on the handler thread. The callbacks only post messages, except that
		// onBeforeLockRevoke blocks and onAcceptUnlock always agrees to unlock.
		drariroLock = LockProviderFacade.requireLock(context, "urn:mi-lock:local-device:P2P", "mirror", new DrariRoLockCallback() {
			@Override
			public void onRequestLockDenied(String lockId, String tag) {
				Log.d(LOG_TAG, "drariro lock onRequestLockDenied");
				Message.obtain(handler, MSG_LOCK_DENIED).sendToTarget();
			}

			@Override
			public void onLockGranted(String lockId, String tag) {
				Log.d(LOG_TAG, "drariro lock onLockGranted");

				// Slave Wi-Fi is closed when the lock is granted and resumed when it is revoked.
				SlaveWifiUtils.getInstance().closeSlaveWifi();
				Message.obtain(handler, MSG_LOCK_ACQUIRED).sendToTarget();
			}

			@Override
			public void onLockRevoked(String lockId, String tag) {
				Log.d(LOG_TAG, "drariro lock onLockRevoked");

				SlaveWifiUtils.getInstance().resumeSlaveWifi();
				Message.obtain(handler, MSG_RELEASE_ALL).sendToTarget();
			}

			@Override
			public void onBeforeLockRevoke(String lockId, String tag) {
				Log.d(LOG_TAG, "drariro lock onBeforeLockRevoke");

				// This is set before posting, so the handler's clear cannot come first. If the
				// handler has already cleared it, the wait is skipped. The DrariRo thread blocks
				// here until the holders have been told.
				revoking = true;
				Message.obtain(handler, MSG_REQUIRE_DRARIRO_UNLOCK).sendToTarget();
				synchronized (revokeMonitor) {
					if (revoking) {
						try {
							revokeMonitor.wait();
						} catch (InterruptedException e) {
							Log.e(LOG_TAG, e.toString());
						}
					}
				}
				Log.d(LOG_TAG, "drariro lock onBeforeLockRevoke end");
			}

			@Override
			public boolean onAcceptUnlock(String lockId, String requesterTag, String holderTag) {
				Log.d(LOG_TAG, "drariro lock onAcceptUnlock");

				return true;
			}
		});
		drariroLock.setWeakLockStatusListener(new LockStatusListener() {
			@Override
			public void onLockGranted(String resource, String tag, String holder, String bizId) {
				postLogTagUpdate();
			}
		});
		// If the lock is already held under the tag "mirror" used here, it is handed back at once.
		// RELEASING makes new requests be denied until MSG_RELEASE_ALL returns the state to IDLE.
		lockHolderTag = drariroLock.getCurrentLockHolder().tag();
		if ("mirror".equals(lockHolderTag)) {
			state = LockState.RELEASING;
			drariroLock.requestUnlock();
		}
	}

	/**
	 * DrariRoLock -> LockStatusListener -> postLogTagUpdate
	 */
	private void postLogTagUpdate() {
		// Moves the update onto the handler thread so lockHolderTag is only touched there.
		Message.obtain(handler, MSG_UPDATE_TAG).sendToTarget();
	}

	private void updateLogTag() {
		// Listeners fire only when the holder's tag differs from the last one seen; this runs on
		// grant, on MSG_RELEASE_ALL and on status updates.
		String newTag = drariroLock.getCurrentLockHolder().tag();
		Log.d(LOG_TAG, "updateLogTag current:" + lockHolderTag + " new:" + newTag);
		if (!TextUtils.equals(lockHolderTag, newTag)) {
			lockHolderTag = newTag;
			notifyTagListeners();
		}
	}

	private void notifyTagListeners() {
		synchronized (listenersLock) {
			// Runs under listenersLock, so a slow callback holds up add and remove calls from
			// other threads until it returns.
			for (Object tagListener : tagListeners) {
				WeakReference weakReference = (WeakReference) tagListener;
				ConnectionLock.LockTagListener listener = (ConnectionLock.LockTagListener) weakReference.get();
				// The listener may already have been garbage collected.
				if (listener != null) {
					listener.onLockTagChanged(lockHolderTag);
				}
			}
		}
	}

	/**
	 * Adding the same listener twice registers it twice; cleared references are skipped when
	 * notifying but stay in the list.
	 */
	public void addTagListener(ConnectionLock.LockTagListener listener) {
		synchronized (listenersLock) {
			tagListeners.add(new WeakReference<ConnectionLock.LockTagListener>(listener));
		}
	}

	/**
	 * Matches by reference and removes only the first entry that refers to this listener.
	 */
	public void removeTagListener(ConnectionLock.LockTagListener listener) {
		synchronized (listenersLock) {
			int removeIndex = -1;
			for (int i = 0; i < tagListeners.size(); ++i) {
				if (listener == ((WeakReference)tagListeners.get(i)).get()) {
					removeIndex = i;
					break;
				}
			}
			if (removeIndex != -1) {
				tagListeners.remove(removeIndex);
			}
		}
	}

	public interface LockTagListener {
		void onLockTagChanged(String tag);
	}

	/**
	 * onAcquired hands the caller its LockRequest once it holds the lock. onGranted comes before
	 * onReleased when a holder is released, and is sent alone to holders when a revoke starts.
	 * onDenied reports a request that did not get the lock.
	 */
	public interface LockCallback {
		void onGranted();

		void onAcquired(LockRequest request);

		void onDenied();

		void onReleased();
	}

	public interface LockAvailabilityCallback {
		void onUnavailable();

		void onAvailable();
	}
}
