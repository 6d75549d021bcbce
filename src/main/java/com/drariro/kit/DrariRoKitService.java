/*
 * Runs an Android foreground service whose binder lets approved callers start other services.
 * Every onStartCommand puts the service in the foreground, and onDestroy removes it. The binder
 * sits in a static field, so it is created on the first onCreate and reused by later instances in
 * the process. Each binder call first passes isCallerTrusted, which caches approved pid/uid pairs.
 */
package com.drariro.kit;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.SparseIntArray;

import internal.core.base.ipc.KitServiceStub;
import internal.core.base.status.StatusCodes;
import internal.core.base.utils.Logs;
import internal.core.base.utils.ProcessIdentity;
import internal.core.base.utils.SignatureUtils;
import internal.core.kit.ForegroundNotification;

import java.util.Objects;

public final class DrariRoKitService extends Service {
	/**
	 * The notification id and content both come from ForegroundNotification.
	 */
	public final void setForeground() {
		startForeground(ForegroundNotification.getId(), ForegroundNotification.create(getApplication()));

		Logs.info("DrariRoKitService", "DrariRoKitService setForeground done");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logs.info("DrariRoKitService", "DrariRoKitService bind");

		serviceBinder.asBinder();
		return serviceBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The static field keeps one binder across service recreations in the same process.
		if (serviceBinder == null) {
			serviceBinder = new ServiceBinder(getApplication());
		}

		Logs.info("DrariRoKitService", "DrariRoKitService created");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing true also removes the notification.
		stopForeground(true);
		Logs.info("DrariRoKitService", "DrariRoKitService onDestroy");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		Logs.info("DrariRoKitService", "DrariRoKitService onStartCommand, %s", intent);

		setForeground();
		// After the system kills the service, it is not recreated unless a new start arrives.
		return START_NOT_STICKY;
	}

	public static class ServiceBinder extends KitServiceStub {
		public final Application application;
		// pid -> uid of callers that already passed the trust check
		public final SparseIntArray trustedUids = new SparseIntArray();

		public ServiceBinder(Application application) {
			this.application = application;
		}

		/**
		 * The method is synchronized because binder calls can arrive on several threads and
		 * SparseIntArray is not thread-safe. A caller passes if any package sharing its uid is a
		 * system app or carries the same signature as this app. For example, uid 10123 and pid
		 * 4567 passing once stores 4567→10123, so a later call with that pair returns at once.
		 */
		public final synchronized boolean isCallerTrusted() {
			int uid = Binder.getCallingUid();
			int pid = Binder.getCallingPid();

			if (uid == trustedUids.get(pid, -1)) {
				return true;
			}

			String callerPackageName = null;

			String[] packageNames = application.getPackageManager().getPackagesForUid(uid);
			// A uid with no packages is refused and nothing is cached.
			if (packageNames == null) {
				return false;
			}

			for (String packageName : packageNames) {
				ApplicationInfo applicationInfo;

				try {
					applicationInfo = application.getPackageManager().getApplicationInfo(
						packageName,
						0
					);
				} catch (PackageManager.NameNotFoundException ignored) {
					// Skips a package that can no longer be found.
					continue;
				}

				if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					trustedUids.put(pid, uid);
					return true;
				}

				String sign = SignatureUtils.getSignature(application, packageName);

				if (sign != null) {
					// callerPackageName holds this app's own signature. It is fetched at most once
					// per call, and only after some caller package has a signature.
					if (callerPackageName == null) {
						callerPackageName = SignatureUtils.getSignature(application, application.getPackageName());
					}

					if (Objects.equals(callerPackageName, sign)) {
						trustedUids.put(pid, uid);
						return true;
					}
				}
			}

			// Refusals are not cached, so every call from an untrusted caller repeats the full
			// lookup.
			return false;
		}

		@Override
		public int startForegroundService(final Intent intent) {
			if (!isCallerTrusted()) {
				Logs.error("DrariRoKitService", "no permission call startForegroundService");
				return StatusCodes.NO_PERMISSION;
			}

			try {
				Uri uri = intent.getData();

				Logs.info(
					"DrariRoKitService",
					"startForegroundService from %s, uri = %s",
					Binder.getCallingUid(),
					uri
				);

				ProcessIdentity path = ProcessIdentity.fromUri(uri);
				// Only URIs that parse to a non-main process identity are started. A null identity
				// or the main process is skipped.
				if (null != path && !path.isMainProcess()) {
					ComponentName name;

					// Android O and later need startForegroundService to start a service from the
					// background.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						name = application.startForegroundService(intent);
					} else {
						name = application.startService(intent);
					}

					Logs.debug("DrariRoKitService", "start Foreground Service succ (%s)", intent);
					// A null ComponentName means no matching service was started.
					return name == null ? StatusCodes.START_SERVICE_FAILED : 0;
				} else {
					Logs.info("DrariRoKitService", "skip start main process, uri = %s", uri);
				}
			} catch (Exception e) {
				Logs.exception("DrariRoKitService", e, "start Foreground Service fail (%s)", intent);
				return StatusCodes.INTERNAL_ERROR;
			}
			return 0;
		}
	}

	public static KitServiceStub serviceBinder;
}
