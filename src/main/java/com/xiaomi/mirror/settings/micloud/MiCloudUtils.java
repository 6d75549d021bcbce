/*
 * Decides, from an app's package name, whether that app may be shown on the sub screen, and
 * whether it falls in a separate relay-only group. A global all-apps switch from GlobalConfig is
 * checked first by every query and overrides the lists. Otherwise the answer comes from shared
 * static collections. One is an allow map from package name to minimum version code, used by
 * isSupportSubScreen. One is a deny list, used by isSupportSubScreenOld. The allow map starts with
 * the defaults set in the static block. loadSupportAppList can later replace it with stored
 * preference data, and updateSupportApplist with cloud config, so its answers depend on which of
 * these ran last.
 */
package com.xiaomi.mirror.settings.micloud;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.settings.GlobalConfig;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MiCloudUtils {

    /**
     * Allow map read by isSupportSubScreen: the key is a package name and the value is the lowest
     * version code that counts as supported. A value of 0 or null means any version qualifies, and
     * the app need not even be installed. The map is filled with defaults in the static block,
     * then replaced in place (clear and putAll) by the two loader methods, so every caller sees
     * the same instance.
     */
    public static HashMap<String, Long> SUPPORT_SUB_SCREEN_APP_LIST = new HashMap<String, Long>();
    /**
     * Deny list read only by isSupportSubScreenOld. It is final and filled once in the static
     * block, and nothing in this class changes it afterwards.
     */
    public static final ArrayList<String> NOT_SUPPORT_SUB_SCREEN_APP_LIST = new ArrayList<String>();
    /**
     * Membership list for isSupportRelayAndNotSupportSubScreen. The static block puts no entries
     * in it, so in this class it starts empty and any content comes from elsewhere.
     */
    public static final ArrayList<String> SUPPORT_RELAY_AND_NOT_SUPPORT_SUB_SCREEN_LIST = new ArrayList<>();

    static {
        // Zero acts as the "no minimum" marker: isSupportSubScreen skips the installed-version
        // lookup when an entry's value is 0. So every default entry below reports supported
        // whether or not the app is installed. A cloud or stored entry with, for example, value
        // 500 would instead need version 500 or newer to be installed.
        Long defaultVersion = 0L;
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.qqlive", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.miui.gallery", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.miui.player", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.android.fileexplorer", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.android.email", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.miui.notes", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.xiaomi.vipaccount", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.ss.android.ugc.aweme", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.mm", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.taobao.taobao", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.jingdong.app.mall", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("tv.danmaku.bili", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.miui.video", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.qiyi.video", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.xunmeng.pinduoduo", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.smile.gifmaker", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.quark.browser", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.zhihu.android", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.qqmusic", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.netease.cloudmusic", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.android.browser", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.baidu.searchbox", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.ss.android.article.news", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.alibaba.android.rimet", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.sankuai.meituan", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.ss.android.article.lite", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.kugou.android", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.baidu.BaiduMap", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.taobao.litetao", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("cn.wps.moffice_eng", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.news", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.ximalaya.ting.android", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.taobao.idlefish", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.youku.phone", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.ss.android.ugc.live", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.unionpay", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.kmxs.reader", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.baidu.homework", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.baidu.netdisk", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.android.bankabc", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.chinamworld.main", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tmri.app.main", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.karaoke", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.achievo.vipshop", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.duowan.kiwi", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.baidu.tieba", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.baidu.searchbox.lite", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.sankuai.meituan.takeoutnew", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.baidu.haokan", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.androidqqmail", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.sinovatech.unicom.ui", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.shizhuang.duapp", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.greenpoint.android.mc10086.activity", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.wuba", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.jingyao.easybike", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.hpbr.bosszhipin", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.eastmoney.android.berlin", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.youdao.dict", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("cn.xiaochuankeji.tieba", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.ss.android.auto", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tmall.wireless", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.alibaba.wireless", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.dianping.v1", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.wemeet.app", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.xiaomi.hm.health", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.hicorenational.antifraud", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.qidian.QDReader", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.qt.qtl", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.lphtsccft", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.cmbchina.ccd.pluto.cmbActivity", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.lechuan.mdwz", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.weishi", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.sina.news", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.pingan.paces.ccms", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.bankcomm.Bankcomm", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("net.evecom.android.mztapp", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.bankcomm.maidanba", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.shuqi.controller", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.jd.jdlite", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.kuaiduizuoye.scan", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.hupu.shihuo", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.xtuone.android.syllabus", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.zhaopin.social", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.duokan.free", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.netease.newsreader.activity", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.glodon.drawingexplorer", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.smzdm.client.android", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.icbc.elife", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.jiongji.andriod.card", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.qq.reader", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.max.xiaoheihe", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.able.wisdomtree", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.yueme.itv", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.dw.btime", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.taobao.etao", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.netease.gl", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.cleanmaster.mguard_cn", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.taobao.trip", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.wuba.zhuanzhuan", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("cn.xiaochuankeji.zuiyouLite", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.hundsun.winner.pazq", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.xuexiaoyi.xxy", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.jjwxc.reader", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.lofter.android", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.xiachufang", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.didapinche.booking", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("mark.via", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.fenbi.android.leo", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.shark.jizhang", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.pingan.lifeinsurance", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.lechuan.mdxs", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.yueyou.adreader", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.yiyou.ga", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.xiaomi.mico", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.yek.android.kfc.activitys", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.chaozh.iReader.dj", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.chaozh.iReaderFree", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.coolapk.market", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.netease.uu", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.kugou.android.ringtone", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.chinatelecom.bestpayclient", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.maimemo.android.momo", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("cn.yonghui.hyd", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.tgclub", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.dongqiudi.news", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.gamehelper.dnf", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.jx.cmcc.ict.ibelieve", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.mymoney", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.qzone", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.jym.mall", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.job.android", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("cn.com.spdb.mobilebank.per", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.shanbay.sentence", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.babytree.apps.pregnancy", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.julanling.app", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.fenqile.fenqile", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("cn.hsa.app", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.lwby.breader.ad", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.netease.mobimail", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.midea.ai.appliances", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.xyhui", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.jiaoyinbrother.monkeyking", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.lianaibiji.dev", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.mm.android.lc", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.qihoo.loan", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.alimama.moon", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.jingdong.pdj", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.bilibili.bilibililive", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("gov.pianzong.androidnga", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.alibaba.ailabs.tg", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.dangdang.buy2", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.xiaomi.mimobile", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("me.ele.crowdsource", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.qsmy.walkmonkey", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.kingsoft", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.zuoyebang.knowledge", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.xingjiabi.shengsheng", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.youloft.calendar", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.youqi.miaomiao", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.netease.cbg", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.funplus.familyfarmchina.mi", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.nowcasting.activity", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.cmocmna", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.yunyi.smartcamera", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.mosheng", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.plateno.botaoota", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("mobi.w3studio.apps.android.shsmy.phone", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.dw.dytxj.mi", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tianqi2345", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.codoon.gps", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.huacheng.baiyunuser", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.moocxuetang", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.android.icredit", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.baidu.youavideo", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.hanweb.android.zhejiang.activity", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.zmzx.college.search", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.taou.maimai", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.dadayc.car_sharing", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.qq.qcloud", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.naver.linewebtoon.cn", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.sh.cm.shydhn", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.example.administrator.searchpicturetool", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.tencent.edu", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.xiaomi.madv360.sv1out", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.fy.dbgwb.mi", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.cainiao.cs", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.netease.xyqcbg", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.qihoo.contents", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.lechuan.midunovel", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.nursinghome.monitor", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.pycredit.txxy", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.chinatower.tthd", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.mallestudio.gugu.app", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.farplace.qingzhuo", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.zybang.parent", defaultVersion);
        SUPPORT_SUB_SCREEN_APP_LIST.put("com.gkid.crazyrope", defaultVersion);

        // Defaults for the deny list. A package can appear both here and in the allow map; two do
        // (the ones also added on the allow map's first entries and near its top). Each check
        // reads only its own collection, so for such a package isSupportSubScreen says true while
        // isSupportSubScreenOld says false.
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.miui.home");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.xiaomi.mirror");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.drariro.service");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.miui.securityadd");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.tencent.tmgp.sgame");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.happyelements.AndroidAnimal");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.tencent.tmgp.pubgmhd");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.minitech.miniworld.TMobile.mi");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.autonavi.minimap");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.tencent.mtt");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("cn.wps.moffice_eng");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.tencent.qqlive");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.oupeng.mini.android");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.UCMobile");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.ucmobile.lite");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.mmbox.xbrowser.pro");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.hunantv.imgo.activity");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.netease.dwrg.mi");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.netease.dwrg");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.xiaomi.shop");
        NOT_SUPPORT_SUB_SCREEN_APP_LIST.add("com.xiaomi.scanner");
    }

    /**
     * Reports whether the package is in the relay-only list. When the all-apps switch is on,
     * isSupportSubScreen returns true for every package, so this returns false in the same case
     * and the two answers stay consistent. Otherwise it is a plain ArrayList.contains check, which
     * compares with equals and also accepts a null argument.
     */
    public static boolean isSupportRelayAndNotSupportSubScreen(String packageName) {
        // The switch is read on every call and is not cached here, so flipping it changes results
        // immediately, and no list lookup happens while it is on.
        if (GlobalConfig.isSupportSubScreenAllApp()) {
            return false;
        }
        return SUPPORT_RELAY_AND_NOT_SUPPORT_SUB_SCREEN_LIST.contains(packageName);
    }

    /**
     * Allow-list model: a package is supported only if it is a key in the allow map and its
     * version rule passes. The global switch short-circuits to true first. Worked cases: an
     * unknown package gives false; a key with value 0 gives true without touching ThirdAppManager;
     * a key with value 500 gives false if the app is not installed or is at version 499, and true
     * at 500 or higher.
     */
    public static boolean isSupportSubScreen(String packageName) {
        // Checked before any map access, so with the switch on the result does not depend on which
        // loader ran.
        if (GlobalConfig.isSupportSubScreenAllApp()) {
            return true;
        }
        // Starting from false is what makes packages missing from the map unsupported. Only the
        // containsKey branch can raise it to true, and the version rule can lower it again.
        boolean isSupport = false;
        if (SUPPORT_SUB_SCREEN_APP_LIST.containsKey(packageName)) {
            isSupport = true;
            // containsKey is tested before get so that a key present with a null value still
            // counts as supported. A bare get would return null for that key and for a missing one
            // alike.
            Long minSupportSubScreenVersion = SUPPORT_SUB_SCREEN_APP_LIST.get(packageName);
            // The null test must come first, because comparing a null Long with 0 would unbox it
            // and throw. A Long compared with the int literal is unboxed and compared by number,
            // so a stored value of 0 is matched no matter how the Long was created.
            if (minSupportSubScreenVersion != null && minSupportSubScreenVersion != 0) {
                // The installed-app lookup runs only for entries with a real minimum. That keeps
                // the ThirdAppManager singleton out of the path for the default entries.
                ThirdAppManager.AppInfo appInfo =
                        ThirdAppManager.getInstance().getAppInfo(packageName);
                if (appInfo == null) {
                    //only support installed apk
                    isSupport= false;
                } else if (appInfo.getVersion() < minSupportSubScreenVersion) {
                    // The comparison is strictly less-than, so an installed version equal to the
                    // minimum still passes. For example, a minimum of 500 and an installed version
                    // of 500 stays supported.
                    isSupport = false;
                }
            }
        }
        // A single exit returns whichever value the flag was left with after the membership and
        // version checks above.
        return isSupport;
    }

    /**
     * Deny-list model, the inverse of isSupportSubScreen: any package not in the deny list is
     * supported, including unknown or uninstalled ones, and no version rule applies. The global
     * switch still wins first. For example, a package in neither collection gives false from
     * isSupportSubScreen but true here.
     */
    public static boolean isSupportSubScreenOld(String packageName) {
        // Same switch short-circuit as the other checks, so with it on the deny list is never
        // consulted.
        if (GlobalConfig.isSupportSubScreenAllApp()) {
            return true;
        }
        // ArrayList.contains is a linear scan with equals, which is cheap for this short fixed
        // list. Package names must match exactly, including case, to be denied.
        if (NOT_SUPPORT_SUB_SCREEN_APP_LIST.contains(packageName)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Restores the allow map from preference data. A null or empty stored string leaves the
     * current contents as they are, whether those are the static defaults or entries from an
     * earlier load. Non-empty data replaces the map instead of merging into it. The parsing is
     * delegated to MiCloudConfig.jsonArray2HashMap, so the stored format is whatever that method
     * accepts.
     */
    public static void loadSupportAppList(Context context) {
        String supportAppListData = SharedPreferencesUtils.getSubScreenSupportAppData(context);
        if (!TextUtils.isEmpty(supportAppListData)) {
            // Clearing before putAll drops entries that are absent from the stored data. Without
            // it, defaults removed upstream would stay supported because they would be merged with
            // the new entries.
            SUPPORT_SUB_SCREEN_APP_LIST.clear();
            SUPPORT_SUB_SCREEN_APP_LIST.putAll(MiCloudConfig.jsonArray2HashMap(supportAppListData));
        }
    }

    /**
     * Replaces the allow map with the cloud copy, under two guards. First, the cloud-reported
     * minimum phone version must not exceed the constant. Second, the returned map must be neither
     * null nor empty. The cloud map is fetched before the version gate, but it is only applied
     * after both guards pass. Whether the result is also persisted for loadSupportAppList is not
     * handled here.
     */
    public static void updateSupportApplist() {
        HashMap<String, Long> appVersions = MiCloudConfig.getSupportSubScreenApp();
        // ignore the cloud list when it requires a version above 30790
        if (30790 < MiCloudConfig.getMinSupportPhoneVersion()) {
            // Reached when the cloud minimum is 30791 or higher. A value of exactly 30790 passes,
            // and so does anything lower. When the gate trips, the map keeps its current entries
            // untouched.
            return;
        }
        // Because a null or empty cloud result is skipped, a failed or blank fetch cannot wipe the
        // list, and the previous entries stay in force.
        if (null != appVersions && appVersions.size() != 0) {
            // This uses the same clear-then-putAll replacement as loadSupportAppList, so the map
            // ends up holding exactly the cloud entries with their own minimum versions. Those
            // versions then drive the installed-version check in isSupportSubScreen.
            SUPPORT_SUB_SCREEN_APP_LIST.clear();
            SUPPORT_SUB_SCREEN_APP_LIST.putAll(appVersions);
        }
    }
}
