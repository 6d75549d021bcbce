/*
 * Declares the "app_manager" component, which looks up an app's info by package name for a
 * receiving session. Callers must stay off the main thread, handle a null result and catch
 * CallException.
 */
package com.drariro.kit.app;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.drariro.base.itf.AppInfo;

import internal.core.base.exceptions.CallException;
import internal.core.kit.ComponentId;
import internal.core.kit.KitComponent;

@Keep
@ComponentId("app_manager")
public interface AppManager extends KitComponent {

	@WorkerThread
	@Nullable
	AppInfo queryAppInfo(
		@NonNull final String packageName,
		@NonNull final String recvSessionId
	) throws CallException;
}
