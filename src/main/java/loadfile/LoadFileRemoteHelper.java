/*
 * Serves load-file requests that arrive from another device. An action 0 note starts a request; an
 * action 2 note cancels one. startRequest holds a connection, then either launches
 * LoadFileBridgeActivity on the default display or, for type 1 in desktop mode, shows an overlay
 * dialog with a 60-second timeout. The bridge reports back through a local broadcast that
 * resultReceiver turns into a ready note with file info, or into a cancel note. pendingMessage,
 * deviceId and isRemote come from the latest note and decide how sendMessage routes every reply.
 */
package loadfile;

import app.remote.ResourceManagerImpl;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgressCallback;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.activity.LoadFileBridgeActivity;
import com.xiaomi.mirror.connection.AdvConnectionReference;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.NoteMessage;
import com.xiaomi.mirror.notification.CustomNotificationData;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

import app.lyra2.DeviceChannelManager;
import app.lyra2.ChannelBinding;
import app.lyra2.MessageSendCallback;
import app.lyra2.OutgoingPacket;

import app.mirror.util.NotificationUtils;

import app.message3.DeviceStatusGenerator;
import app.message3.LyraUtils;

import cast.control.DeviceRegistry;

public class LoadFileRemoteHelper {
	/**
	 * The request being served; its screen id, type and session id are echoed in every reply. Null
	 * when idle.
	 */
	private NoteMessage pendingMessage;
	/**
	 * Chooses channel-binding routing when true and Terminal routing when false; overwritten by
	 * every incoming note.
	 */
	private boolean isRemote;
	private String deviceId;
	private AlertDialog dialog;
	/**
	 * Runs the dialog timeout on the main thread, where the dialog lives.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A callback with empty bodies, kept only so the same object can later be passed to
	 * releaseChannel.
	 */
	private DeviceChannelManager.ChannelCallback channelCallback;

	/**
	 * Registered by launchMainScreen and unregistered after handling one result broadcast.
	 */
	private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The request code mirrors the bridge_method passed in launchMainScreen. Code 2
			// returns one URI under result_uri; code 1 returns a list under result_data, or the
			// intent's data when the list is absent.
			int requestCode = intent.getExtras().getInt("request_code", 0);
			int resultCode = intent.getExtras().getInt("result_code", 0);
			Uri data = intent.getExtras().getParcelable("result_uri");

			MirrorLogger.debug3("LoadFileRemoteHelper", "onReceive-> requestCode:" + requestCode
					+ " resultCode:" + resultCode + "; uri:" + data + ";" + pendingMessage);
			if (resultCode == Activity.RESULT_OK) {
				List<Uri> uris = new ArrayList<>();
				switch (requestCode) {
					case 2:
						uris.add(data);
						break;
					case 1:
						ArrayList<Uri> uriList = intent.getParcelableArrayListExtra("result_data");
						if (uriList == null) {
							uris.add(intent.getData());
						} else {
							uris.addAll(uriList);
						}
						break;
				}

				MirrorLogger.debug3("LoadFileRemoteHelper", "onReceive-> uris:" + uris);
				ClipDataMessage clipDataMessage = new ClipDataMessage();
				for (Uri uri : uris) {
					// URIs for which getFileInfo returns null are left out; three URIs with one
					// unresolvable produce a two-entry file list.
					ClipDataMessage.FileInfo fileInfo = ResourceManagerImpl.getInstance().getFileInfo(uri);
					if (fileInfo != null) {
						clipDataMessage.fileList.add(fileInfo);
					}
				}
				sendMessage(NoteMessage.generateReadyNoteMessage(pendingMessage.screenId,
						pendingMessage.type, clipDataMessage), pendingMessage.getSessionId());
				if (pendingMessage.type == 1) {
					MirrorCallbacks.getInstance().setPicking(deviceId, false);
				}
			} else {
				// Any result other than RESULT_OK is answered with a cancel note.
				sendCancelNote();
			}
			if (pendingMessage.type == 1) {
				MirrorCallbacks.getInstance().setPicking(deviceId, false);
			}
			pendingMessage = null;
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}
	};

	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			MirrorLogger.debug3("LoadFileRemoteHelper", "timeout, dismiss dialog");
			dismissDialog();
			sendCancelNote();
			// Cleared after sendCancelNote, which still needs the screen, type and session of the
			// request.
			pendingMessage = null;
		}
	};

	public static LoadFileRemoteHelper getInstance() {
		return RemoteHelperHolder.getInstance();
	}

	private LoadFileRemoteHelper() {
	}

	/**
	 * A visible dialog is simply dismissed and its timeout removed. Otherwise the cancel applies
	 * only when isRemote matches and, for remote requests, the device id matches too; then the
	 * bridge activity is finished and the connection and channel are released.
	 */
	public void cancelRequest(String cancelDeviceId, boolean isRemote) {
		MirrorCallbacks.getInstance().setPicking(cancelDeviceId, false);
		if (dialog != null && dialog.isShowing()) {
			dismissDialog();
			handler.removeCallbacks(timeoutTask);
			return;
		}
		if (pendingMessage == null) {
			MirrorLogger.debug3("LoadFileRemoteHelper", "no taking photo");
			return;
		}
		if (isRemote != this.isRemote) {
			MirrorLogger.debug3("LoadFileRemoteHelper", "different devices.");
			return;
		}
		if (isRemote && !TextUtils.equals(cancelDeviceId, this.deviceId)) {
			MirrorLogger.debug3("LoadFileRemoteHelper", "other devices");
			return;
		}
		finishMainScreen(Mirror.getApp());
		if (connection != null) {
			connection.release();
			connection = null;
		}
		if (channelCallback != null) {
			ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(cancelDeviceId);
			if (channelBinding != null) {
				MirrorLogger.debug3("LoadFileRemoteHelper", "releaseChannel by LoadFileRemoteHelper cancel. deviceId:" + deviceId);
				channelBinding.releaseChannel(channelCallback); //use releaseChannel to release
			}
			channelCallback = null;
		}
		if (pendingMessage.type == 1) {
			MirrorCallbacks.getInstance().setPicking(this.deviceId, false);
		}
	}

	/**
	 * Runs the same teardown as cancelRequest but without the device checks, and keys the picking
	 * flag on the note's type.
	 */
	private void cancelFromMessage(NoteMessage noteMessage) {
		if (dialog != null && dialog.isShowing()) {
			dismissDialog();
			handler.removeCallbacks(timeoutTask);
			return;
		}
		finishMainScreen(Mirror.getApp());
		if (connection != null) {
			connection.release();
			connection = null;
		}
		if (channelCallback != null) {
			ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
			if (channelBinding != null) {
				MirrorLogger.debug3("LoadFileRemoteHelper", "releaseChannel by LoadFileRemoteHelper cancelFromMessage. deviceId:" + deviceId);
				channelBinding.releaseChannel(channelCallback); //use releaseChannel to release
			}
			channelCallback = null;
		}
		if (noteMessage.type == 1) {
			MirrorCallbacks.getInstance().setPicking(this.deviceId, false);
		}
	}

	/**
	 * Group session held while serving a request from a local Terminal; released on cancel or
	 * fold.
	 */
	private AdvConnectionReference connection;

	public void showDialog() {
		// Dialogs must be built and shown on the main thread, so calls from other threads re-post
		// themselves there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Mirror.runOnMainThread(this::showDialog);
			return;
		}
		boolean keyguardLocked = Mirror.getMainService().getDeviceStatusManager().isKeyguardLocked();
		MirrorLogger.debug3("LoadFileRemoteHelper", "keyguardLocked state is " + keyguardLocked);
		// On the lock screen a notification is posted as well; dismissDialog cancels it.
		if (keyguardLocked) {
			showNotification(Mirror.getApp());
		}
		dialog = new AlertDialog.Builder(Mirror.getApp(),
				R.style.FileRequestAlertDialog)
				.setTitle(R.string.allow_pc_get_file)
				.setPositiveButton(R.string.miren_ui_i_know, (dialog, which) -> {
					MirrorLogger.debug3("LoadFileRemoteHelper", "touch positive button");
					handler.removeCallbacks(timeoutTask);
					dismissDialog();
					sendCancelNote();
					pendingMessage = null;
				})
				.setCancelable(false)
				.create();
		// The dialog is built on the application context, which has no activity window, so it is
		// shown as an application overlay.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		dialog.show();
		handler.postDelayed(timeoutTask, 1000 * 60);
	}

	private void dismissDialog() {
		MirrorLogger.debug3("LoadFileRemoteHelper", "dismiss dialog");
		dialog.dismiss();
		NotificationUtils.cancelPermissionWarningNotification();
	}

	private void finishMainScreen(Context context) {
		MirrorLogger.debug3("LoadFileRemoteHelper", "finishMainScreenActivity.");
		Intent intent = new Intent(context, LoadFileBridgeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.setAction("com.miui.pcbridge.action.finish");
		// The finish action tells the bridge activity on the default display to close.
		context.startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
	}

	public void onFoldStateChanged(boolean isFold) {
		MirrorLogger.debug3("LoadFileRemoteHelper", "handle fold and expand state, state: " + isFold);
		// Folding while picking aborts everything: connection and channel are released, a cancel
		// note is sent and the bridge is closed. Unfolding while the dialog shows turns the
		// request into a picker launch with bridge action 2.
		if (isFold) {
			if (deviceId != null && MirrorCallbacks.getInstance().isPicking(deviceId)) {
				if (connection != null) {
					connection.release();
					connection = null;
				}
				if (channelCallback != null) {
					ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
					if (channelBinding != null) {
						MirrorLogger.debug3("LoadFileRemoteHelper", "releaseChannel by LoadFileRemoteHelper handleFold. deviceId:" + deviceId);
						channelBinding.releaseChannel(channelCallback); //use releaseChannel to release
					}
					channelCallback = null;
				}
				MirrorCallbacks.getInstance().setPicking(deviceId, false);
				sendCancelNote();
				finishMainScreen(Mirror.getApp());
			}
		} else {
			if (dialog != null && dialog.isShowing() && deviceId != null) {
				dismissDialog();
				handler.removeCallbacks(timeoutTask);
				MirrorCallbacks.getInstance().setPicking(deviceId, true);
				launchMainScreen(Mirror.getApp(), 2, null);
			}
		}
	}

	private void launchMainScreen(Context context, int action, Parcelable request) {
		MirrorLogger.debug3("LoadFileRemoteHelper", "launchMainScreenAction-> " + action);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.miui.pcbridge.action.result");
		// The receiver is registered before the activity starts, so the result broadcast cannot
		// arrive before anyone listens for it.
		LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, filter);

		Intent intent = new Intent(context, LoadFileBridgeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.putExtra("bridge_method", action);
		if (request != null) {
			intent.putExtra("bridge_params", request);
		}
		context.startActivity(intent, ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
	}

	private void startRequest(String deviceId, NoteMessage noteMessage) {
		if (!isRemote) {
			Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
			connection = ConnectionManagerImpl.getInstance().getGroupSessionForLocal(terminal);
		} else {
			// One callback object is reused across requests, so keepChannel and the later
			// releaseChannel always refer to the same instance.
			if (channelCallback == null) {
				channelCallback = new DeviceChannelManager.ChannelCallback() {
					@Override
					public void onKeepSucceeded(Channel channel) {
					}

					@Override
					public void onKeepFailed(int errorCode, boolean pending) {
					}

					@Override
					public void onChannelRelease(Channel channel, int errorCode) {
					}
				};
			}
			ChannelBinding channelBinding = DeviceRegistry.getChannelBinding(deviceId);
			if (channelBinding != null) {
				MirrorLogger.debug3("LoadFileRemoteHelper", "keepChannel by LoadFileRemoteHelper. deviceId:" + deviceId);
				channelBinding.keepChannel(channelCallback);
			}
		}

		pendingMessage = noteMessage;
		// Type 0 launches bridge action 1. Type 1 shows the dialog in desktop mode, otherwise it
		// marks the device as picking and launches action 2. For any other type the connection is
		// held but nothing is launched.
		switch (pendingMessage.type) {
			case 0:
				launchMainScreen(Mirror.getApp(), 1, null);
				break;
			case 1:
				if (DeviceStatusGenerator.hasDesktopMode()) {
					showDialog();
				} else {
					MirrorCallbacks.getInstance().setPicking(deviceId, true);
					launchMainScreen(Mirror.getApp(), 2, null);
				}
				break;
		}
	}

	public void onNoteMessage(String deviceId, NoteMessage noteMessage, boolean isRemote) {
		// Overwritten before dispatch, even for cancel notes and actions that are ignored.
		this.deviceId = deviceId;
		this.isRemote = isRemote;
		switch (noteMessage.action) {
			case 0:
				startRequest(deviceId, noteMessage);
				break;
			case 2:
				cancelFromMessage(noteMessage);
				break;
		}
	}

	private void sendCancelNote() {
		if (pendingMessage == null) {//no pending one
			// Without a pending request, the cancel goes out with screen 0, type -1 and session 0.
			sendMessage(NoteMessage.generateCancelNoteMessage(0, -1), 0);
		} else {
			sendMessage(NoteMessage.generateCancelNoteMessage(pendingMessage.screenId, pendingMessage.type), pendingMessage.getSessionId());
		}
	}

	private void sendMessage(final NoteMessage noteMessage, long sessionId) {
		if (isRemote) {
			ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
			// On the channel route the session id travels inside the message, so it is set before
			// the packet is built.
			noteMessage.setSessionId(sessionId);
			if (binding != null) {
				binding.sendPacketWithOptions(new OutgoingPacket() {
					@Override
					public MessageSendCallback getTarget() {
						return null;
					}

					@Override
					public Packet getPacket() {
						return LyraUtils.packetFromBytes(noteMessage);
					}

					@Override
					public PacketTransferProgressCallback getProgressCallback() {
						return null;
					}

					@Override
					public int getClassType() {
						return noteMessage.getClassType();
					}
				}, false, false);
			} else {
				MirrorLogger.error3("LoadFileRemoteHelper", "sendMessage but device is null");
			}
		} else {
			// The local route resolves the Terminal from the stored deviceId on each send.
			Terminal terminal = ConnectionManagerImpl.getInstance().findTerminalById(this.deviceId);
			MessageManagerImpl.get().send(noteMessage, sessionId, terminal);
		}
	}

	private void showNotification(Context context) {
		MirrorLogger.debug3("LoadFileRemoteHelper", "show notification");
		CustomNotificationData notificationData = new CustomNotificationData();
		notificationData.setSummary(context.getString(R.string.allow_get_cross_device_file_notification_summary));
		notificationData.setTitle(context.getString(R.string.allow_pc_get_file));
		// The device id is attached so the notification can be tied to the requesting device.
		notificationData.setDeviceId(deviceId);
		NotificationUtils.showPermissionWarningNotification(context, notificationData);
	}

	/**
	 * Holder class so the singleton is created lazily on first use.
	 */
	private static abstract class RemoteHelperHolder {
		private static final LoadFileRemoteHelper instance = new LoadFileRemoteHelper();

		public static LoadFileRemoteHelper getInstance() {
			return instance;
		}
	}
}
