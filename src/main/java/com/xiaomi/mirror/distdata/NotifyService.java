/*
 * Subclass of DistDataNotifyService that adds nothing; all behaviour is inherited.
 */
package com.xiaomi.mirror.distdata;

import app.distdata.DistDataNotifyService;

public class NotifyService extends DistDataNotifyService {
}
