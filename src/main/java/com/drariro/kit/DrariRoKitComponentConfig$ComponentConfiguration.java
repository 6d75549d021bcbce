/*
 * Tells a component framework which components make up the "drariro.kit" domain and when their
 * tasks run. Delegates are registered under string component ids. The first argument of each Task
 * names one of those ids, so the event map and the init maps only refer to components declared in
 * createAppComponentDelegates. Event strings map to single tasks, background init declares one
 * task, and main-thread init declares none.
 */
package com.drariro.kit;

import internal.core.kit.NativeCoreDelegate;
import internal.core.kit.app.AppManagerDelegate;
import internal.core.kit.device.DeviceManagerDelegate;
import internal.core.kit.lock.LockProviderDelegate;
import internal.core.kit.messenger.MessengerClientDelegate;
import internal.core.kit.publisher.PublisherManagerDelegate;
import internal.core.kit.session.SessionManagerDelegate;
import internal.core.kit.team.TeamUpgradeDelegate;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import miuix.arch.component.AppComponentDelegate;
import miuix.arch.component.ComponentConfiguration;
import miuix.arch.component.Task;

public final class DrariRoKitComponentConfig$ComponentConfiguration implements ComponentConfiguration {
   @Override
   public final Map<String, Task> createOnEventTaskMap() {
      // The TreeMap keeps event names in sorted order. Five events route to "team_upgrade" tasks
      // and ON_CONTEXT_ERROR routes to "messenger_client". The Task's first argument must match a
      // key in createAppComponentDelegates.
      TreeMap map = new TreeMap();
      map.put("drariro.event.DRARIRO_CONTEXT_INSTALLED", new Task("team_upgrade", "", 15, false));
      map.put("drariro.event.DRARIRO_RUNTIME_RESTARTED", new Task("team_upgrade", "", 18, false));
      map.put("drariro.event.RECOVER_SESSION", new Task("team_upgrade", "", 18, false));
      map.put("drariro.event.ON_CONTEXT_ERROR", new Task("messenger_client", "", 34, false));
      map.put("drariro.event.MI_ACCOUNT_CHANGE", new Task("team_upgrade", "", 14, false));
      map.put("drariro.event.FORCE_REMOVED_FROM_SESSION", new Task("team_upgrade", "", 18, false));
      return map;
   }

   @Override
   public final Map<String, AppComponentDelegate<?>> createAppComponentDelegates() {
      // Registers eight delegates keyed by component id. A new component needs an entry here
      // before any Task can name it.
      ConcurrentHashMap map = new ConcurrentHashMap();
      map.put("publisher_manager", new PublisherManagerDelegate());
      map.put("team_upgrade", new TeamUpgradeDelegate());
      map.put("session_manager", new SessionManagerDelegate());
      map.put("device_manager", new DeviceManagerDelegate());
      map.put("app_manager", new AppManagerDelegate());
      map.put("messenger_client", new MessengerClientDelegate());
      map.put("lock_provider", new LockProviderDelegate());
      map.put("native_core", new NativeCoreDelegate());
      return map;
   }

   @Override
   public final Map<Integer, Map<Integer, List<Task>>> createBackgroundComponentInitMap() {
      // The structure nests a sorted outer map of int keys to a sorted inner map, whose values are
      // task lists. Here outer key 2 holds inner key 4, which lists one messenger_client task.
      TreeMap map = new TreeMap();
      TreeMap priorityMap = new TreeMap();
      map.put(2, priorityMap);
      LinkedList tasks = new LinkedList();
      tasks.add(new Task("messenger_client", "", 33, true));
      priorityMap.put(4, tasks);
      return map;
   }

   @Override
   public final String getComponentManagerDomain() {
      // This domain string groups the components and tasks declared above.
      return "drariro.kit";
   }

   @Override
   public final Map<Integer, List<Task>> createMainComponentInitMap() {
      // Returns an empty map, so no main-thread init tasks are declared.
      return new TreeMap();
   }
}
