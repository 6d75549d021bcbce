/*
 * Decides, per package name, whether an app may run on the sub screen, and sorts packages into
 * fixed groups such as games, messaging apps and built-in apps. The static block fills the lookup
 * tables once when the class loads. Map values are minimum app versions, and 0 means any version
 * is accepted. isSupportSubScreen picks its table at call time: the lazily filled concurrent
 * default map when screen mirroring is on, otherwise supportedApps, which loadSupportAppList and
 * updateSupportAppList can replace wholesale from stored preferences or remote config. Version
 * checks compare the installed version reported by ThirdAppManager against the stored minimum.
 */
package app.support;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.ThirdAppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import miuix.os.Build;

import settings.CapabilityChecker;
import app.mirror.util.DragDropUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

/**
 * Every member is static and the class is abstract, so callers use it only through the class name
 * and never create an instance.
 */
public abstract class AppSupportUtils {
    /**
     * Maps a package to a minimum version, but isDemoApp and isSupportSubScreen only test for the
     * key and never read the value.
     */
    public static final HashMap demoApps;
    /**
     * Membership-only set read by isBuiltinApp. No version is stored, so an app counts as built in
     * whatever version is installed.
     */
    public static final HashSet builtinApps;
    /**
     * Maps a package to a minimum installed version. isSupportSubScreenWithVersion consults it
     * only after the main sub-screen check has already failed, as a second chance for the packages
     * listed here.
     */
    public static final HashMap limitedApps;
    /**
     * Read only by isSupportSubScreenOld, where being listed makes a package unsupported and every
     * package not listed counts as supported.
     */
    public static final ArrayList legacySupportApps;
    /**
     * Membership-only set behind isMessagingApp. Being a HashSet, lookups are constant time and an
     * entry added twice is stored once.
     */
    public static final HashSet messagingApps;
    /**
     * Maps a package to a minimum version. This is the table isSupportSubScreen and
     * isSupportedByConfig use when mirroring is off. It is public and mutable, and
     * loadSupportAppList and updateSupportAppList clear it and refill it from outside data.
     */
    public static final HashMap supportedApps;
    /**
     * Created empty by the static block. isSpecialFullScreenApp matches only entries that other
     * code adds to it later.
     */
    public static final ArrayList specialFullScreenApps;
    /**
     * Ordered list searched linearly by isGameApp. It may gain one extra entry depending on the
     * build flag tested in the static block.
     */
    public static final ArrayList gameApps;
    /**
     * Starts empty and is filled on first demand, not at class load. Emptiness serves as the "not
     * yet filled" marker checked under the class lock. As a ConcurrentHashMap it rejects null
     * keys, both for puts and for lookups.
     */
    public static ConcurrentHashMap defaultSupportedApps = new ConcurrentHashMap();

    static {
        // Each table is created as a local and assigned to its final field before it is filled.
        // Both names refer to one object, so every later put through the local also fills the
        // public field.
        HashMap supportedMap = new HashMap();
        supportedApps = supportedMap;
        HashMap limitedMap = new HashMap();
        limitedApps = limitedMap;
        // A stored 0L means isSupportSubScreenWithVersion accepts any installed version of this
        // single limited entry without asking ThirdAppManager for its version.
        limitedMap.put("com.xingin.xhs", 0L);
        HashMap demoMap = new HashMap();
        demoApps = demoMap;
        demoMap.put("com.xiaomi.dist.handoff.demo", 0L);
        // Every built-in entry carries 0L. Until a load or update replaces the map, membership
        // alone decides support here. A replacement table with, for example, a value of 500 would
        // instead need an installed version of at least 500.
        supportedMap.put("com.tencent.qqlive", 0L);
        supportedMap.put("com.miui.gallery", 0L);
        supportedMap.put("com.miui.player", 0L);
        supportedMap.put("com.android.fileexplorer", 0L);
        supportedMap.put("com.android.email", 0L);
        supportedMap.put("com.miui.notes", 0L);
        supportedMap.put("com.xiaomi.vipaccount", 0L);
        supportedMap.put("com.ss.android.ugc.aweme", 0L);
        supportedMap.put("com.tencent.mm", 0L);
        supportedMap.put("com.taobao.taobao", 0L);
        supportedMap.put("com.jingdong.app.mall", 0L);
        supportedMap.put("tv.danmaku.bili", 0L);
        supportedMap.put("com.miui.video", 0L);
        supportedMap.put("com.qiyi.video", 0L);
        supportedMap.put("com.xunmeng.pinduoduo", 0L);
        supportedMap.put("com.smile.gifmaker", 0L);
        supportedMap.put("com.quark.browser", 0L);
        supportedMap.put("com.zhihu.android", 0L);
        supportedMap.put("com.tencent.qqmusic", 0L);
        supportedMap.put("com.android.browser", 0L);
        supportedMap.put("com.baidu.searchbox", 0L);
        supportedMap.put("com.ss.android.article.news", 0L);
        supportedMap.put("com.alibaba.android.rimet", 0L);
        supportedMap.put("com.sankuai.meituan", 0L);
        supportedMap.put("com.ss.android.article.lite", 0L);
        supportedMap.put("com.kugou.android", 0L);
        supportedMap.put("com.baidu.BaiduMap", 0L);
        supportedMap.put("com.taobao.litetao", 0L);
        supportedMap.put("cn.wps.moffice_eng", 0L);
        supportedMap.put("com.tencent.news", 0L);
        supportedMap.put("com.ximalaya.ting.android", 0L);
        supportedMap.put("com.taobao.idlefish", 0L);
        supportedMap.put("com.youku.phone", 0L);
        supportedMap.put("com.ss.android.ugc.live", 0L);
        supportedMap.put("com.unionpay", 0L);
        supportedMap.put("com.kmxs.reader", 0L);
        supportedMap.put("com.baidu.homework", 0L);
        supportedMap.put("com.baidu.netdisk", 0L);
        supportedMap.put("com.android.bankabc", 0L);
        supportedMap.put("com.chinamworld.main", 0L);
        supportedMap.put("com.tmri.app.main", 0L);
        supportedMap.put("com.achievo.vipshop", 0L);
        supportedMap.put("com.duowan.kiwi", 0L);
        supportedMap.put("com.baidu.tieba", 0L);
        supportedMap.put("com.baidu.searchbox.lite", 0L);
        supportedMap.put("com.sankuai.meituan.takeoutnew", 0L);
        supportedMap.put("com.baidu.haokan", 0L);
        supportedMap.put("com.tencent.androidqqmail", 0L);
        supportedMap.put("com.sinovatech.unicom.ui", 0L);
        supportedMap.put("com.shizhuang.duapp", 0L);
        supportedMap.put("com.greenpoint.android.mc10086.activity", 0L);
        supportedMap.put("com.wuba", 0L);
        supportedMap.put("com.jingyao.easybike", 0L);
        supportedMap.put("com.hpbr.bosszhipin", 0L);
        supportedMap.put("com.eastmoney.android.berlin", 0L);
        supportedMap.put("com.youdao.dict", 0L);
        supportedMap.put("cn.xiaochuankeji.tieba", 0L);
        supportedMap.put("com.ss.android.auto", 0L);
        supportedMap.put("com.tmall.wireless", 0L);
        supportedMap.put("com.alibaba.wireless", 0L);
        supportedMap.put("com.dianping.v1", 0L);
        supportedMap.put("com.tencent.wemeet.app", 0L);
        supportedMap.put("com.xiaomi.hm.health", 0L);
        supportedMap.put("com.hicorenational.antifraud", 0L);
        supportedMap.put("com.qidian.QDReader", 0L);
        supportedMap.put("com.tencent.qt.qtl", 0L);
        supportedMap.put("com.lphtsccft", 0L);
        supportedMap.put("com.cmbchina.ccd.pluto.cmbActivity", 0L);
        supportedMap.put("com.lechuan.mdwz", 0L);
        supportedMap.put("com.tencent.weishi", 0L);
        supportedMap.put("com.sina.news", 0L);
        supportedMap.put("com.pingan.paces.ccms", 0L);
        supportedMap.put("com.bankcomm.Bankcomm", 0L);
        supportedMap.put("net.evecom.android.mztapp", 0L);
        supportedMap.put("com.bankcomm.maidanba", 0L);
        supportedMap.put("com.shuqi.controller", 0L);
        supportedMap.put("com.jd.jdlite", 0L);
        supportedMap.put("com.kuaiduizuoye.scan", 0L);
        supportedMap.put("com.hupu.shihuo", 0L);
        supportedMap.put("com.xtuone.android.syllabus", 0L);
        supportedMap.put("com.zhaopin.social", 0L);
        supportedMap.put("com.duokan.free", 0L);
        supportedMap.put("com.netease.newsreader.activity", 0L);
        supportedMap.put("com.glodon.drawingexplorer", 0L);
        supportedMap.put("com.smzdm.client.android", 0L);
        supportedMap.put("com.icbc.elife", 0L);
        supportedMap.put("com.jiongji.andriod.card", 0L);
        supportedMap.put("com.qq.reader", 0L);
        supportedMap.put("com.max.xiaoheihe", 0L);
        supportedMap.put("com.able.wisdomtree", 0L);
        supportedMap.put("com.yueme.itv", 0L);
        supportedMap.put("com.dw.btime", 0L);
        supportedMap.put("com.taobao.etao", 0L);
        supportedMap.put("com.netease.gl", 0L);
        supportedMap.put("com.cleanmaster.mguard_cn", 0L);
        supportedMap.put("com.taobao.trip", 0L);
        supportedMap.put("com.wuba.zhuanzhuan", 0L);
        supportedMap.put("cn.xiaochuankeji.zuiyouLite", 0L);
        supportedMap.put("com.hundsun.winner.pazq", 0L);
        supportedMap.put("com.xuexiaoyi.xxy", 0L);
        supportedMap.put("com.jjwxc.reader", 0L);
        supportedMap.put("com.lofter.android", 0L);
        supportedMap.put("com.xiachufang", 0L);
        supportedMap.put("com.didapinche.booking", 0L);
        supportedMap.put("mark.via", 0L);
        supportedMap.put("com.fenbi.android.leo", 0L);
        supportedMap.put("com.shark.jizhang", 0L);
        supportedMap.put("com.pingan.lifeinsurance", 0L);
        supportedMap.put("com.lechuan.mdxs", 0L);
        supportedMap.put("com.yueyou.adreader", 0L);
        supportedMap.put("com.yiyou.ga", 0L);
        supportedMap.put("com.xiaomi.mico", 0L);
        supportedMap.put("com.yek.android.kfc.activitys", 0L);
        supportedMap.put("com.chaozh.iReader.dj", 0L);
        supportedMap.put("com.chaozh.iReaderFree", 0L);
        supportedMap.put("com.coolapk.market", 0L);
        supportedMap.put("com.netease.uu", 0L);
        supportedMap.put("com.kugou.android.ringtone", 0L);
        supportedMap.put("com.chinatelecom.bestpayclient", 0L);
        supportedMap.put("com.maimemo.android.momo", 0L);
        supportedMap.put("cn.yonghui.hyd", 0L);
        supportedMap.put("com.tencent.tgclub", 0L);
        supportedMap.put("com.dongqiudi.news", 0L);
        supportedMap.put("com.tencent.gamehelper.dnf", 0L);
        supportedMap.put("com.jx.cmcc.ict.ibelieve", 0L);
        supportedMap.put("com.mymoney", 0L);
        supportedMap.put("com.qzone", 0L);
        supportedMap.put("com.jym.mall", 0L);
        supportedMap.put("com.job.android", 0L);
        supportedMap.put("cn.com.spdb.mobilebank.per", 0L);
        supportedMap.put("com.shanbay.sentence", 0L);
        supportedMap.put("com.babytree.apps.pregnancy", 0L);
        supportedMap.put("com.julanling.app", 0L);
        supportedMap.put("com.fenqile.fenqile", 0L);
        supportedMap.put("cn.hsa.app", 0L);
        supportedMap.put("com.lwby.breader.ad", 0L);
        supportedMap.put("com.netease.mobimail", 0L);
        supportedMap.put("com.midea.ai.appliances", 0L);
        supportedMap.put("com.xyhui", 0L);
        supportedMap.put("com.jiaoyinbrother.monkeyking", 0L);
        supportedMap.put("com.lianaibiji.dev", 0L);
        supportedMap.put("com.mm.android.lc", 0L);
        supportedMap.put("com.qihoo.loan", 0L);
        supportedMap.put("com.alimama.moon", 0L);
        supportedMap.put("com.jingdong.pdj", 0L);
        supportedMap.put("com.bilibili.bilibililive", 0L);
        supportedMap.put("gov.pianzong.androidnga", 0L);
        supportedMap.put("com.alibaba.ailabs.tg", 0L);
        supportedMap.put("com.dangdang.buy2", 0L);
        supportedMap.put("com.xiaomi.mimobile", 0L);
        supportedMap.put("me.ele.crowdsource", 0L);
        supportedMap.put("com.qsmy.walkmonkey", 0L);
        supportedMap.put("com.kingsoft", 0L);
        supportedMap.put("com.zuoyebang.knowledge", 0L);
        supportedMap.put("com.xingjiabi.shengsheng", 0L);
        supportedMap.put("com.youloft.calendar", 0L);
        supportedMap.put("com.youqi.miaomiao", 0L);
        supportedMap.put("com.netease.cbg", 0L);
        supportedMap.put("com.funplus.familyfarmchina.mi", 0L);
        supportedMap.put("com.nowcasting.activity", 0L);
        supportedMap.put("com.tencent.cmocmna", 0L);
        supportedMap.put("com.yunyi.smartcamera", 0L);
        supportedMap.put("com.mosheng", 0L);
        supportedMap.put("com.plateno.botaoota", 0L);
        supportedMap.put("mobi.w3studio.apps.android.shsmy.phone", 0L);
        supportedMap.put("com.dw.dytxj.mi", 0L);
        supportedMap.put("com.tianqi2345", 0L);
        supportedMap.put("com.codoon.gps", 0L);
        supportedMap.put("com.huacheng.baiyunuser", 0L);
        supportedMap.put("com.moocxuetang", 0L);
        supportedMap.put("com.android.icredit", 0L);
        supportedMap.put("com.baidu.youavideo", 0L);
        supportedMap.put("com.hanweb.android.zhejiang.activity", 0L);
        supportedMap.put("com.zmzx.college.search", 0L);
        supportedMap.put("com.taou.maimai", 0L);
        supportedMap.put("com.dadayc.car_sharing", 0L);
        supportedMap.put("com.qq.qcloud", 0L);
        supportedMap.put("com.naver.linewebtoon.cn", 0L);
        supportedMap.put("com.sh.cm.shydhn", 0L);
        supportedMap.put("com.example.administrator.searchpicturetool", 0L);
        supportedMap.put("com.tencent.edu", 0L);
        supportedMap.put("com.xiaomi.madv360.sv1out", 0L);
        supportedMap.put("com.fy.dbgwb.mi", 0L);
        supportedMap.put("com.cainiao.cs", 0L);
        supportedMap.put("com.netease.xyqcbg", 0L);
        supportedMap.put("com.qihoo.contents", 0L);
        supportedMap.put("com.lechuan.midunovel", 0L);
        supportedMap.put("com.nursinghome.monitor", 0L);
        supportedMap.put("com.pycredit.txxy", 0L);
        supportedMap.put("com.chinatower.tthd", 0L);
        supportedMap.put("com.mallestudio.gugu.app", 0L);
        supportedMap.put("com.farplace.qingzhuo", 0L);
        supportedMap.put("com.zybang.parent", 0L);
        supportedMap.put("com.gkid.crazyrope", 0L);
        // Holds 32 packages on every build, plus one more when the international flag below is
        // set. isGameApp tests for exact string equality.
        ArrayList gameList = new ArrayList();
        gameApps = gameList;
        gameList.add("com.tencent.tmgp.sgame");
        gameList.add("com.minitech.miniworld.TMobile.mi");
        gameList.add("com.tencent.tmgp.pubgmhd");
        gameList.add("com.tencent.jkchess");
        gameList.add("com.netease.party.mi");
        gameList.add("com.tencent.lolm");
        gameList.add("com.tencent.mf.uam");
        gameList.add("com.tencent.tmgp.cf");
        gameList.add("com.tencent.ig");
        gameList.add("com.tencent.letsgo");
        gameList.add("com.qqgame.hlddz");
        gameList.add("cn.jj");
        gameList.add("com.tencent.tmgp.speedmobile");
        gameList.add("com.netease.sky.mi");
        gameList.add("com.netease.dwrg.mi");
        gameList.add("com.miHoYo.ys.mi");
        gameList.add("com.netease.party");
        gameList.add("com.wepie.snake.new.mi");
        gameList.add("com.tencent.tmgp.supercell.brawlstars");
        gameList.add("com.kiloo.subwaysurf");
        gameList.add("com.netease.mc.mi");
        gameList.add("com.tencent.tmgp.supercell.clashofclans");
        gameList.add("com.tencent.KiHan");
        gameList.add("com.innersloth.spacemafia");
        gameList.add("com.miniclip.eightballpool");
        gameList.add("com.youmusic.magictiles");
        gameList.add("com.gameloft.android.ANMP.GloftA9HM");
        gameList.add("com.ea.game.pvz2_row");
        gameList.add("com.outfit7.mytalkingtom2");
        gameList.add("com.outfit7.mytalkingangela2");
        gameList.add("com.outfit7.mytalkingtomfriends");
        gameList.add("com.ea.gp.fifamobile");
        // This one extra game entry is added only on international builds, so the same package is
        // not a game on other builds.
        if (Build.IS_INTERNATIONAL_BUILD) {
            gameList.add("com.autonavi.minimap");
        }
        // Packages listed here are reported as unsupported by isSupportSubScreenOld, and any
        // package left out is treated as supported by that method.
        ArrayList legacyList = new ArrayList();
        legacySupportApps = legacyList;
        legacyList.add("com.miui.fliphome");
        legacyList.add("com.miui.home");
        legacyList.add("com.xiaomi.mirror");
        legacyList.add("com.drariro.service");
        legacyList.add("com.miui.securityadd");
        legacyList.add("com.tencent.tmgp.sgame");
        legacyList.add("com.happyelements.AndroidAnimal");
        legacyList.add("com.tencent.tmgp.pubgmhd");
        legacyList.add("com.minitech.miniworld.TMobile.mi");
        legacyList.add("com.autonavi.minimap");
        legacyList.add("com.tencent.mtt");
        legacyList.add("com.oupeng.mini.android");
        legacyList.add("com.UCMobile");
        legacyList.add("com.ucmobile.lite");
        legacyList.add("com.mmbox.xbrowser.pro");
        legacyList.add("com.hunantv.imgo.activity");
        legacyList.add("com.netease.dwrg.mi");
        legacyList.add("com.netease.dwrg");
        legacyList.add("com.xiaomi.shop");
        legacyList.add("com.xiaomi.scanner");
        // Nothing is added here, so isSpecialFullScreenApp returns false for every package until
        // some caller adds entries to this public list.
        specialFullScreenApps = new ArrayList();
        // Plain membership set. isMessagingApp returns true only for exact package names that were
        // added.
        HashSet messagingSet = new HashSet();
        messagingApps = messagingSet;
        messagingSet.add("com.tencent.mm");
        messagingSet.add("com.tencent.mobileqq");
        messagingSet.add("com.netease.cloudmusic");
        messagingSet.add("com.kugou.android");
        messagingSet.add("com.alibaba.android.rimet");
        messagingSet.add("com.miui.player");
        messagingSet.add("com.xs.fm");
        messagingSet.add("cn.kuwo.player");
        messagingSet.add("com.miui.fm");
        messagingSet.add("com.ss.android.lark");
        messagingSet.add("com.tencent.wework");
        messagingSet.add("com.tencent.wemeet.app");
        messagingSet.add("us.zoom.videomeetings");
        messagingSet.add("com.discord");
        messagingSet.add("jp.naver.line.android");
        messagingSet.add("com.snapchat.android");
        // One extra messaging entry is added only on international builds.
        if (Build.IS_INTERNATIONAL_BUILD) {
            messagingSet.add("com.spotify.music");
        }
        // HashSet.add ignores a name that is already present, so each package counts once in
        // isBuiltinApp no matter how often it is added.
        HashSet builtinSet = new HashSet();
        builtinApps = builtinSet;
        builtinSet.add("com.taobao.taobao");
        builtinSet.add("com.miui.gallery");
        builtinSet.add("com.android.deskclock");
        builtinSet.add("com.android.calendar");
        builtinSet.add("com.miui.notes");
        builtinSet.add("com.miui.player");
        builtinSet.add("com.android.fileexplorer");
        builtinSet.add("com.xiaomi.smarthome");
        builtinSet.add("com.xiaomi.shop");
        builtinSet.add("cn.wps.moffice_eng");
        builtinSet.add("com.android.soundrecorder");
        builtinSet.add("com.xiaomi.vipaccount");
        builtinSet.add("cn.wps.moffice_eng.xiaomi.lite");
        builtinSet.add("com.android.email");
        builtinSet.add("com.xiaomi.youpin");
        builtinSet.add("cn.wps.moffice_eng");
    }

    /**
     * Fills the map on first use and returns its key-set view. The view is backed by the map, so
     * later puts show through it and removals through it change the map. The check and the fill
     * run under the class lock, so a caller never sees a partly filled map from this path.
     */
    public static synchronized Set getDefaultSupportedAppSet() {
        // The first call finds the map empty and fills it. If callers later remove every key
        // through the returned view, the next call fills it again from the built-in list.
        if (defaultSupportedApps.isEmpty()) {
            initDefaultSupportedApps();
        }
        return defaultSupportedApps.keySet();
    }

    /**
     * Puts the built-in default package list into defaultSupportedApps, every entry with minimum
     * 0L. A repeated put of a key already present only overwrites it with the same 0L, so names
     * listed twice, or a second call, never create duplicates. A second call does restore defaults
     * that were removed. The method is synchronized on the class, so it cannot interleave with the
     * locked emptiness checks in getDefaultSupportedAppSet and isSupportSubScreen.
     */
    public static synchronized void initDefaultSupportedApps() {
        // Because every value is 0L, isAppSupportedInMap accepts any installed version of a
        // default package and never asks ThirdAppManager.
        defaultSupportedApps.put("com.tencent.mm", 0L);
        defaultSupportedApps.put("com.ss.android.ugc.aweme", 0L);
        defaultSupportedApps.put("com.android.mms", 0L);
        defaultSupportedApps.put("com.miui.gallery", 0L);
        defaultSupportedApps.put("com.android.deskclock", 0L);
        defaultSupportedApps.put("com.eg.android.AlipayGphone", 0L);
        defaultSupportedApps.put("com.taobao.taobao", 0L);
        defaultSupportedApps.put("com.xunmeng.pinduoduo", 0L);
        defaultSupportedApps.put("com.android.browser", 0L);
        defaultSupportedApps.put("com.tencent.mobileqq", 0L);
        defaultSupportedApps.put("com.ss.android.ugc.aweme.lite", 0L);
        defaultSupportedApps.put("com.miui.calculator", 0L);
        defaultSupportedApps.put("com.smile.gifmaker", 0L);
        defaultSupportedApps.put("com.kuaishou.nebula", 0L);
        defaultSupportedApps.put("com.baidu.searchbox", 0L);
        defaultSupportedApps.put("com.autonavi.minimap", 0L);
        defaultSupportedApps.put("tv.danmaku.bili", 0L);
        defaultSupportedApps.put("com.dragon.read", 0L);
        defaultSupportedApps.put("com.jingdong.app.mall", 0L);
        defaultSupportedApps.put("com.xingin.xhs", 0L);
        defaultSupportedApps.put("com.ss.android.article.news", 0L);
        defaultSupportedApps.put("com.tencent.tmgp.sgame", 0L);
        defaultSupportedApps.put("com.miui.notes", 0L);
        defaultSupportedApps.put("com.ss.android.article.lite", 0L);
        defaultSupportedApps.put("com.tencent.qqmusic", 0L);
        defaultSupportedApps.put("com.quark.browser", 0L);
        defaultSupportedApps.put("com.netease.cloudmusic", 0L);
        defaultSupportedApps.put("com.tencent.mtt", 0L);
        defaultSupportedApps.put("com.tencent.qqlive", 0L);
        defaultSupportedApps.put("com.sina.weibo", 0L);
        defaultSupportedApps.put("com.kugou.android", 0L);
        defaultSupportedApps.put("com.baidu.BaiduMap", 0L);
        defaultSupportedApps.put("com.alibaba.android.rimet", 0L);
        defaultSupportedApps.put("com.taobao.idlefish", 0L);
        defaultSupportedApps.put("com.UCMobile", 0L);
        // Only this block depends on the build flag: a non-international build adds one package,
        // and an international build adds four others instead. Every put before and after the
        // branch runs on both kinds of build.
        if (!miui.os.Build.IS_INTERNATIONAL_BUILD) {
            defaultSupportedApps.put("com.miui.player", 0L);
        } else {
            defaultSupportedApps.put("com.mi.globalbrowser", 0L);
            defaultSupportedApps.put("com.google.android.apps.photos", 0L);
            defaultSupportedApps.put("com.mi.android.globalFileexplorer", 0L);
            defaultSupportedApps.put("com.google.android.apps.messaging", 0L);
        }
        defaultSupportedApps.put("com.ss.android.article.video", 0L);
        defaultSupportedApps.put("com.android.fileexplorer", 0L);
        defaultSupportedApps.put("com.tencent.tmgp.pubgmhd", 0L);
        defaultSupportedApps.put("com.xs.fm", 0L);
        defaultSupportedApps.put("com.xiaomi.smarthome", 0L);
        defaultSupportedApps.put("com.tencent.wework", 0L);
        defaultSupportedApps.put("com.cainiao.wireless", 0L);
        defaultSupportedApps.put("com.qiyi.video", 0L);
        defaultSupportedApps.put("me.ele", 0L);
        defaultSupportedApps.put("com.ximalaya.ting.android", 0L);
        defaultSupportedApps.put("com.xiaomi.shop", 0L);
        defaultSupportedApps.put("com.ss.android.ugc.live", 0L);
        defaultSupportedApps.put("com.tencent.jkchess", 0L);
        defaultSupportedApps.put("com.baidu.searchbox.lite", 0L);
        defaultSupportedApps.put("com.baidu.homework", 0L);
        defaultSupportedApps.put("com.lemon.lv", 0L);
        defaultSupportedApps.put("com.kmxs.reader", 0L);
        defaultSupportedApps.put("com.zhihu.android", 0L);
        defaultSupportedApps.put("com.greenpoint.android.mc10086.activity", 0L);
        defaultSupportedApps.put("cn.xuexi.android", 0L);
        defaultSupportedApps.put("com.netease.party.mi", 0L);
        defaultSupportedApps.put("com.shizhuang.duapp", 0L);
        defaultSupportedApps.put("cn.wps.moffice_eng", 0L);
        defaultSupportedApps.put("com.tmri.app.main", 0L);
        defaultSupportedApps.put("com.android.soundrecorder", 0L);
        defaultSupportedApps.put("com.unionpay", 0L);
        defaultSupportedApps.put("com.MobileTicket", 0L);
        defaultSupportedApps.put("com.baidu.netdisk", 0L);
        defaultSupportedApps.put("com.sankuai.meituan.takeoutnew", 0L);
        defaultSupportedApps.put("com.tencent.android.qqdownloader", 0L);
        defaultSupportedApps.put("com.phoenix.read", 0L);
        defaultSupportedApps.put("com.happyelements.AndroidAnimal", 0L);
        defaultSupportedApps.put("com.baidu.tieba", 0L);
        defaultSupportedApps.put("cn.gov.tax.its", 0L);
        defaultSupportedApps.put("com.hpbr.bosszhipin", 0L);
        defaultSupportedApps.put("com.snda.wifilocating", 0L);
        defaultSupportedApps.put("com.dianping.v1", 0L);
        defaultSupportedApps.put("com.tencent.KiHan", 0L);
        defaultSupportedApps.put("com.tencent.news", 0L);
        defaultSupportedApps.put("com.ss.android.auto", 0L);
        defaultSupportedApps.put("com.achievo.vipshop", 0L);
        defaultSupportedApps.put("com.kuaiduizuoye.scan", 0L);
        defaultSupportedApps.put("com.taobao.live", 0L);
        defaultSupportedApps.put("com.moji.mjweather", 0L);
        defaultSupportedApps.put("com.luna.music", 0L);
        defaultSupportedApps.put("com.alibaba.wireless", 0L);
        defaultSupportedApps.put("com.duokan.reader", 0L);
        defaultSupportedApps.put("com.chaoxing.mobile", 0L);
        defaultSupportedApps.put("com.tencent.lolm", 0L);
        defaultSupportedApps.put("com.taobao.litetao", 0L);
        defaultSupportedApps.put("com.sdu.didi.psnger", 0L);
        defaultSupportedApps.put("com.tmall.wireless", 0L);
        defaultSupportedApps.put("com.duowan.kiwi", 0L);
        defaultSupportedApps.put("com.mihoyo.hyperion", 0L);
        defaultSupportedApps.put("com.videogo", 0L);
        defaultSupportedApps.put("com.sinovatech.unicom.ui", 0L);
        defaultSupportedApps.put("com.tencent.androidqqmail", 0L);
        defaultSupportedApps.put("com.xunlei.downloadprovider", 0L);
        defaultSupportedApps.put("com.meta.box", 0L);
        defaultSupportedApps.put("com.tencent.karaoke", 0L);
        defaultSupportedApps.put("com.tencent.mf.uam", 0L);
        defaultSupportedApps.put("com.tencent.tmgp.cf", 0L);
        defaultSupportedApps.put("com.cmri.universalapp", 0L);
        defaultSupportedApps.put("com.qidian.QDReader", 0L);
        defaultSupportedApps.put("com.jingyao.easybike", 0L);
        defaultSupportedApps.put("com.xs.fm.lite", 0L);
        defaultSupportedApps.put("com.ct.client", 0L);
        defaultSupportedApps.put("com.tencent.ig", 0L);
        defaultSupportedApps.put("com.mt.mtxx.mtxx", 0L);
        defaultSupportedApps.put("com.wuba", 0L);
        defaultSupportedApps.put("cn.soulapp.android", 0L);
        defaultSupportedApps.put("com.tencent.gamehelper.smoba", 0L);
        defaultSupportedApps.put("com.xt.retouch", 0L);
        defaultSupportedApps.put("ctrip.android.view", 0L);
        defaultSupportedApps.put("com.microsoft.emmx", 0L);
        defaultSupportedApps.put("com.jd.jrapp", 0L);
        defaultSupportedApps.put("com.hunantv.imgo.activity", 0L);
        defaultSupportedApps.put("com.kwai.videoeditor", 0L);
        defaultSupportedApps.put("com.moutai.mall", 0L);
        defaultSupportedApps.put("com.xiaomi.vipaccount", 0L);
        defaultSupportedApps.put("com.yueme.itv", 0L);
        defaultSupportedApps.put("com.sgcc.wsgw.cn", 0L);
        defaultSupportedApps.put("com.ss.android.article.search", 0L);
        defaultSupportedApps.put("com.lianjia.beike", 0L);
        defaultSupportedApps.put("air.tv.douyu.android", 0L);
        defaultSupportedApps.put("com.kugou.android.lite", 0L);
        defaultSupportedApps.put("com.anjuke.android.app", 0L);
        defaultSupportedApps.put("com.jiaohua_browser", 0L);
        defaultSupportedApps.put("com.immomo.momo", 0L);
        defaultSupportedApps.put("com.tencent.map", 0L);
        defaultSupportedApps.put("com.lingan.seeyou", 0L);
        defaultSupportedApps.put("com.tencent.letsgo", 0L);
        defaultSupportedApps.put("com.twitter.android", 0L);
        defaultSupportedApps.put("com.cubic.autohome", 0L);
        defaultSupportedApps.put("com.max.xiaoheihe", 0L);
        defaultSupportedApps.put("com.cat.readall", 0L);
        defaultSupportedApps.put("com.netease.mc.mi", 0L);
        defaultSupportedApps.put("com.tencent.tmgp.supercell.clashofclans", 0L);
        defaultSupportedApps.put("com.hexin.plat.android", 0L);
        defaultSupportedApps.put("com.baidu.haokan", 0L);
        defaultSupportedApps.put("com.cmcc.cmvideo", 0L);
        defaultSupportedApps.put("com.sup.android.superb", 0L);
        defaultSupportedApps.put("com.seetong.app.seetong", 0L);
        defaultSupportedApps.put("com.youdao.dict", 0L);
        defaultSupportedApps.put("com.le123.ysdq", 0L);
        defaultSupportedApps.put("com.tencent.tmgp.cod", 0L);
        defaultSupportedApps.put("com.tplink.ipc", 0L);
        defaultSupportedApps.put("com.hupu.games", 0L);
        defaultSupportedApps.put("com.clover.daysmatter", 0L);
        defaultSupportedApps.put("cn.wps.moffice_eng.xiaomi.lite", 0L);
        defaultSupportedApps.put("com.tencent.wemeet.app", 0L);
        defaultSupportedApps.put("com.hupu.shihuo", 0L);
        defaultSupportedApps.put("com.android.email", 0L);
        defaultSupportedApps.put("com.tencent.weread", 0L);
        defaultSupportedApps.put("com.qiyi.video.lite", 0L);
        defaultSupportedApps.put("com.njh.biubiu", 0L);
        defaultSupportedApps.put("com.eastmoney.android.berlin", 0L);
        defaultSupportedApps.put("com.sankuai.meituan.meituanwaimaibusiness", 0L);
        defaultSupportedApps.put("com.ygkj.chelaile.standard", 0L);
        defaultSupportedApps.put("com.netease.gl", 0L);
        defaultSupportedApps.put("com.minitech.miniworld.TMobile.mi", 0L);
        defaultSupportedApps.put("com.xiaomi.youpin", 0L);
        defaultSupportedApps.put("tv.danmaku.bilibilihd", 0L);
        defaultSupportedApps.put("com.zhaopin.social", 0L);
        defaultSupportedApps.put("com.shuqi.controller", 0L);
        defaultSupportedApps.put("com.lofter.android", 0L);
        defaultSupportedApps.put("com.tencent.qt.qtl", 0L);
        defaultSupportedApps.put("com.wuba.zhuanzhuan", 0L);
        defaultSupportedApps.put("com.qqgame.hlddz", 0L);
        defaultSupportedApps.put("cn.jj", 0L);
        defaultSupportedApps.put("mark.via", 0L);
        defaultSupportedApps.put("com.sohu.newsclient", 0L);
        defaultSupportedApps.put("com.gotokeep.keep", 0L);
        defaultSupportedApps.put("cn.xiaochuankeji.tieba", 0L);
        defaultSupportedApps.put("com.netease.uu", 0L);
        defaultSupportedApps.put("cn.kuwo.player", 0L);
        defaultSupportedApps.put("com.douban.frodo", 0L);
        defaultSupportedApps.put("com.miui.fm", 0L);
        defaultSupportedApps.put("com.baidu.searchbox.tomas", 0L);
        defaultSupportedApps.put("com.Qunar", 0L);
        defaultSupportedApps.put("com.ss.android.lark", 0L);
        defaultSupportedApps.put("com.ss.android.lark.kami", 0L);
        defaultSupportedApps.put("com.ss.android.lark.saxmsa667", 0L);
        defaultSupportedApps.put("com.fenbi.android.leo", 0L);
        defaultSupportedApps.put("com.jooan.qiaoanzhilian", 0L);
        defaultSupportedApps.put("cn.com.langeasy.LangEasyLexis", 0L);
        defaultSupportedApps.put("com.tencent.tmgp.speedmobile", 0L);
        defaultSupportedApps.put("com.tencent.gamehelper.pg", 0L);
        defaultSupportedApps.put("com.sohu.sohuvideo", 0L);
        defaultSupportedApps.put("com.zmzx.college.search", 0L);
        defaultSupportedApps.put("com.byd.aeri.caranywhere", 0L);
        defaultSupportedApps.put("com.taobao.etao", 0L);
        defaultSupportedApps.put("com.klcxkj.zqxy", 0L);
        defaultSupportedApps.put("com.dw.btime", 0L);
        defaultSupportedApps.put("com.fenbi.android.solar", 0L);
        defaultSupportedApps.put("com.android.vending", 0L);
        defaultSupportedApps.put("com.sankuai.meituan.dispatch.crowdsource", 0L);
        defaultSupportedApps.put("com.gorgeous.lite", 0L);
        defaultSupportedApps.put("com.meitu.meiyancamera", 0L);
        defaultSupportedApps.put("com.netease.sky.mi", 0L);
        defaultSupportedApps.put("com.valvesoftware.android.steam.community", 0L);
        defaultSupportedApps.put("com.smzdm.client.android", 0L);
        defaultSupportedApps.put("com.m4399.gamecenter", 0L);
        defaultSupportedApps.put("com.tencent.weishi", 0L);
        defaultSupportedApps.put("com.jjwxc.reader", 0L);
        defaultSupportedApps.put("com.taobao.qianniu", 0L);
        defaultSupportedApps.put("com.blockchainvault", 0L);
        defaultSupportedApps.put("com.wudaokou.hippo", 0L);
        defaultSupportedApps.put("com.tencent.qqsports", 0L);
        defaultSupportedApps.put("com.wisedu.cpdaily", 0L);
        defaultSupportedApps.put("com.netease.dwrg.mi", 0L);
        defaultSupportedApps.put("io.legado.app.release", 0L);
        defaultSupportedApps.put("com.qq.reader", 0L);
        defaultSupportedApps.put("org.telegram.messenger", 0L);
        defaultSupportedApps.put("com.handsgo.jiakao.android", 0L);
        defaultSupportedApps.put("com.jiongji.andriod.card", 0L);
        defaultSupportedApps.put("com.yoosee", 0L);
        defaultSupportedApps.put("com.chaozh.iReader.dj", 0L);
        defaultSupportedApps.put("com.fenbi.android.servant", 0L);
        defaultSupportedApps.put("com.miHoYo.ys.mi", 0L);
        defaultSupportedApps.put("com.jsmcc", 0L);
        defaultSupportedApps.put("com.yek.android.kfc.activitys", 0L);
        defaultSupportedApps.put("com.netease.buff", 0L);
        defaultSupportedApps.put("android.zhibo8", 0L);
        defaultSupportedApps.put("com.shark.jizhang", 0L);
        defaultSupportedApps.put("com.qiyi.video.pad", 0L);
        defaultSupportedApps.put("com.kiloo.subwaysurf", 0L);
        defaultSupportedApps.put("com.cctv.yangshipin.app.androidp", 0L);
        defaultSupportedApps.put("com.xtuone.android.syllabus", 0L);
        defaultSupportedApps.put("com.p1.mobile.putong", 0L);
        defaultSupportedApps.put("com.dongqiudi.news", 0L);
        defaultSupportedApps.put("com.coolapk.market", 0L);
        defaultSupportedApps.put("com.baidu.baidutranslate", 0L);
        defaultSupportedApps.put("com.alicloud.databox", 0L);
        defaultSupportedApps.put("com.sinyee.babybus.recommendapp", 0L);
        defaultSupportedApps.put("com.wepie.snake.new.mi", 0L);
        defaultSupportedApps.put("com.netease.party", 0L);
        defaultSupportedApps.put("com.gstarmc.android", 0L);
        defaultSupportedApps.put("com.tencent.tmgp.supercell.brawlstars", 0L);
        defaultSupportedApps.put("com.facebook.katana", 0L);
        defaultSupportedApps.put("com.netflix.mediaclient", 0L);
        defaultSupportedApps.put("cn.wps.moffice_eng", 0L);
        defaultSupportedApps.put("com.instagram.android", 0L);
        defaultSupportedApps.put("com.facebook.orca", 0L);
        defaultSupportedApps.put("org.telegram.messenger", 0L);
        defaultSupportedApps.put("com.zhiliaoapp.musically", 0L);
        defaultSupportedApps.put("com.whatsapp", 0L);
        defaultSupportedApps.put("com.ss.android.ugc.trill", 0L);
        defaultSupportedApps.put("com.roblox.client", 0L);
        defaultSupportedApps.put("com.pinterest", 0L);
        defaultSupportedApps.put("com.amazon.avod.thirdpartyclient", 0L);
        defaultSupportedApps.put("us.zoom.videomeetings", 0L);
        defaultSupportedApps.put("com.twitter.android", 0L);
        defaultSupportedApps.put("com.discord", 0L);
        defaultSupportedApps.put("com.microsoft.office.word", 0L);
        defaultSupportedApps.put("com.lemon.lvoverseas", 0L);
        defaultSupportedApps.put("com.adobe.reader", 0L);
        defaultSupportedApps.put("com.tencent.ig", 0L);
        defaultSupportedApps.put("com.amazon.mShop.android.shopping", 0L);
        defaultSupportedApps.put("com.disney.disneyplus", 0L);
        defaultSupportedApps.put("com.microsoft.office.outlook", 0L);
        defaultSupportedApps.put("com.viber.voip", 0L);
        defaultSupportedApps.put("com.mobile.legends", 0L);
        defaultSupportedApps.put("com.canva.editor", 0L);
        defaultSupportedApps.put("com.lazada.android", 0L);
        defaultSupportedApps.put("com.mojang.minecraftpe", 0L);
        defaultSupportedApps.put("com.microsoft.teams", 0L);
        defaultSupportedApps.put("tv.twitch.android.app", 0L);
        defaultSupportedApps.put("com.tocaboca.tocalifeworld", 0L);
        defaultSupportedApps.put("com.supercell.brawlstars", 0L);
        defaultSupportedApps.put("com.kiloo.subwaysurf", 0L);
        defaultSupportedApps.put("com.microsoft.office.officehubrow", 0L);
        defaultSupportedApps.put("com.vkontakte.android", 0L);
        defaultSupportedApps.put("com.kitkagames.fallbuddies", 0L);
        defaultSupportedApps.put("com.supercell.clashofclans", 0L);
        defaultSupportedApps.put("com.adsk.sketchbook", 0L);
        defaultSupportedApps.put("com.alibaba.aliexpresshd", 0L);
        defaultSupportedApps.put("com.lenovo.anyshare.gps", 0L);
        defaultSupportedApps.put("jp.naver.line.android", 0L);
        defaultSupportedApps.put("com.microsoft.office.excel", 0L);
        defaultSupportedApps.put("com.yandex.browser", 0L);
        defaultSupportedApps.put("com.snapchat.android", 0L);
        defaultSupportedApps.put("org.videolan.vlc", 0L);
        defaultSupportedApps.put("com.shopee.ph", 0L);
        defaultSupportedApps.put("com.hbo.hbonow", 0L);
        defaultSupportedApps.put("com.picsart.studio", 0L);
        defaultSupportedApps.put("com.king.candycrushsaga", 0L);
        defaultSupportedApps.put("in.startv.hotstar", 0L);
        defaultSupportedApps.put("com.amazon.windowshop", 0L);
        defaultSupportedApps.put("com.microsoft.office.onenote", 0L);
        defaultSupportedApps.put("com.microsoft.office.powerpoint", 0L);
        defaultSupportedApps.put("com.bstar.intl", 0L);
        defaultSupportedApps.put("com.microsoft.skydrive", 0L);
        defaultSupportedApps.put("org.mozilla.firefox", 0L);
        defaultSupportedApps.put("com.innersloth.spacemafia", 0L);
        defaultSupportedApps.put("com.axlebolt.standoff2", 0L);
        defaultSupportedApps.put("com.activision.callofduty.shooter", 0L);
        defaultSupportedApps.put("ru.yandex.searchplugin", 0L);
        defaultSupportedApps.put("com.brave.browser", 0L);
        defaultSupportedApps.put("com.garena.game.codm", 0L);
        defaultSupportedApps.put("com.supercell.clashroyale", 0L);
        defaultSupportedApps.put("com.zzkko", 0L);
        defaultSupportedApps.put("in.startv.hotstar.dplus", 0L);
        defaultSupportedApps.put("com.zing.zalo", 0L);
        defaultSupportedApps.put("com.miniclip.eightballpool", 0L);
        defaultSupportedApps.put("com.opera.browser", 0L);
        defaultSupportedApps.put("com.amazon.kindle", 0L);
        defaultSupportedApps.put("com.shopee.id", 0L);
        defaultSupportedApps.put("com.dts.freefireth", 0L);
        defaultSupportedApps.put("com.shopee.my", 0L);
        defaultSupportedApps.put("com.duolingo", 0L);
        defaultSupportedApps.put("com.linkedin.android", 0L);
        defaultSupportedApps.put("org.zwanoo.android.speedtest", 0L);
        defaultSupportedApps.put("com.yahoo.mobile.client.android.mail", 0L);
        defaultSupportedApps.put("com.youmusic.magictiles", 0L);
        defaultSupportedApps.put("com.skype.raider", 0L);
        defaultSupportedApps.put("com.gameloft.android.ANMP.GloftA9HM", 0L);
        defaultSupportedApps.put("com.ea.game.pvz2_row", 0L);
        defaultSupportedApps.put("com.happymod.apk", 0L);
        defaultSupportedApps.put("com.outfit7.mytalkingtom2", 0L);
        defaultSupportedApps.put("com.outfit7.mytalkingangela2", 0L);
        defaultSupportedApps.put("com.shopee.th", 0L);
        defaultSupportedApps.put("com.outfit7.mytalkingtomfriends", 0L);
        defaultSupportedApps.put("ru.zdevs.zarchiver", 0L);
        defaultSupportedApps.put("com.ea.gp.fifamobile", 0L);
        defaultSupportedApps.put("com.robtopx.geometryjumplite", 0L);
        defaultSupportedApps.put("com.cloudflare.onedotonedotonedotone", 0L);
        defaultSupportedApps.put("com.TwentySeven.MelonPlayground", 0L);
        defaultSupportedApps.put("com.reddit.frontpage", 0L);
    }

    /**
     * Tests key presence only. The stored value is ignored, and a null name simply returns false
     * because HashMap accepts null keys.
     */
    public static boolean isDemoApp(String pkg) {
        return demoApps.containsKey(pkg);
    }

    /**
     * Exact, case-sensitive membership test against the fixed messaging set.
     */
    public static boolean isMessagingApp(String pkg) {
        return messagingApps.contains(pkg);
    }

    /**
     * Returns true if the regular check accepts the package, or failing that if limitedApps
     * accepts it under the same minimum-version rules. For example, a limited entry stored with 0
     * is accepted even when the current support table leaves it out.
     */
    public static boolean isSupportSubScreenWithVersion(String mPkg) {
        if (isSupportSubScreen(mPkg)) {
            return true;
        }
        // containsKey runs before get so that a key mapped to null still counts as listed, and the
        // null is then read as no minimum.
        if (limitedApps.containsKey(mPkg)) {
            Long ver = (Long) limitedApps.get(mPkg);
            if (ver == null || ver.longValue() == 0) {
                return true;
            }
            // Reached only for a nonzero minimum. When ThirdAppManager returns no info, the
            // package is treated as unsupported.
            ThirdAppManager.AppInfo ai = ThirdAppManager.getInstance().getAppInfo(mPkg);
            if (ai != null) {
                // The reported version is cast to long before the comparison. With a minimum of
                // 120, an installed 119 gives false and 120 gives true.
                return ((long) ai.getVersion()) >= ver.longValue();
            }
            return false;
        }
        return false;
    }

    /**
     * While the all-app capability is on, nothing is treated as a special full-screen app.
     * Otherwise the result is plain membership in a list that starts empty.
     */
    public static boolean isSpecialFullScreenApp(String pkg) {
        if (CapabilityChecker.isSupportAllAppSubScreen()) {
            return false;
        }
        return specialFullScreenApps.contains(pkg);
    }

    /**
     * Checks in a fixed order and stops at the first match: the all-app capability, then demo apps
     * with no version test, then a version-checked lookup in the active support table. Both early
     * true results log a warning with the package name.
     */
    public static boolean isSupportSubScreen(String pkg) {
        if (CapabilityChecker.isSupportAllAppSubScreen()) {
            MirrorLogger.warn3("MiCloudUtils", "isSupportSubScreen: all app support");
            return true;
        } else if (demoApps.containsKey(pkg)) {
            MirrorLogger.warn3("MiCloudUtils", "isSupportSubScreen: demo app support " + pkg);
            return true;
        } else {
            // supportedApps is the table used by default. It is only a reference, so any
            // replacement done by a load or update is visible here on the next call.
            Map appMap = supportedApps;
            // With mirroring on, the default map replaces supportedApps entirely. A package that
            // appears only in supportedApps is then rejected on this path.
            if (DragDropUtils.isScreenMirrorEnabled()) {
                // Uses the same class lock as the synchronized static methods. Two threads cannot
                // both see an empty map and both start filling it, and neither reads the map
                // halfway through a fill started here.
                synchronized (AppSupportUtils.class) {
                    if (defaultSupportedApps.isEmpty()) {
                        initDefaultSupportedApps();
                    }
                }
                appMap = defaultSupportedApps;
            }
            // The package name must not be null when the concurrent default map is passed, because
            // ConcurrentHashMap throws NullPointerException for a null key. With supportedApps a
            // null name just returns false.
            return isAppSupportedInMap(appMap, pkg);
        }
    }

    /**
     * Older rule kept alongside isSupportSubScreen. Apart from the all-app capability, the result
     * depends only on the legacy list and never on a version.
     */
    public static boolean isSupportSubScreenOld(String pkg) {
        if (CapabilityChecker.isSupportAllAppSubScreen()) {
            MirrorLogger.warn3("MiCloudUtils", "isSupportSubScreenOld: all app support");
            return true;
        }
        // The result is the inverse of membership: listed packages give false, and any other name
        // gives true, including null, since ArrayList.contains(null) finds no match here.
        return !legacySupportApps.contains(pkg);
    }

    /**
     * Always checks supportedApps, with its minimum versions, whether or not mirroring is on. It
     * can therefore disagree with isSupportSubScreen while mirroring is on.
     */
    public static boolean isSupportedByConfig(String pkg) {
        return isAppSupportedInMap(supportedApps, pkg);
    }

    /**
     * Checks key presence only, with no version test. A package stored with minimum 500 but
     * installed at 100 gives true here and false in isSupportedByConfig.
     */
    public static boolean isInSupportList(String pkg) {
        return supportedApps.containsKey(pkg);
    }

    /**
     * The null guard returns false before the list is searched.
     */
    public static boolean isGameApp(String pkg) {
        if (pkg == null) {
            return false;
        }
        return gameApps.contains(pkg);
    }

    /**
     * Exact membership in the fixed built-in set. The installed version plays no part.
     */
    public static boolean isBuiltinApp(String pkg) {
        return builtinApps.contains(pkg);
    }

    /**
     * Replaces supportedApps with the list kept in shared preferences. When the stored string is
     * null or empty, the current table is left as it is, including the built-in entries from the
     * static block.
     */
    public static void loadSupportAppList(Context context) {
        String data = SharedPreferencesUtils.getSubScreenAppList(context);
        if (!TextUtils.isEmpty(data)) {
            // The table is cleared before the parsed entries are added, so packages missing from
            // the stored data drop out instead of staying on from the built-in list or an earlier
            // load.
            supportedApps.clear();
            supportedApps.putAll(MiCloudConfig.parseDataMap(data));
        }
    }

    /**
     * Shared minimum-version test. It returns false for a null map, an empty map or a missing key,
     * and true when the stored minimum is null or 0. Otherwise it requires ThirdAppManager to
     * report an installed version at least equal to the minimum.
     */
    public static boolean isAppSupportedInMap(Map mMap, String pkg) {
        if (mMap == null || mMap.isEmpty() || !mMap.containsKey(pkg)) {
            return false;
        }
        Long ver = (Long) mMap.get(pkg);
        // A missing or zero minimum version means every installed version is supported
        if (ver == null || ver.longValue() == 0) {
            return true;
        }
        // A nonzero minimum requires installed-app info. With no info the result is false, so an
        // app that cannot be looked up is never accepted on a version check.
        ThirdAppManager.AppInfo ai = ThirdAppManager.getInstance().getAppInfo(pkg);
        if (ai != null) {
            // The reported version is widened to long. For example, a minimum of 300 with
            // installed 310 gives true, and with installed 299 gives false.
            return ((long) ai.getVersion()) >= ver.longValue();
        }
        return false;
    }

    /**
     * Replaces supportedApps with the list from remote config, but only when the config's minimum
     * phone version passes the check and the list holds at least one entry.
     */
    public static void updateSupportAppList() {
        MirrorLogger.debug3("MiCloudConfig", "updateSupportAppList");
        // The list is fetched before the version check, so it is retrieved even when the check
        // then discards it.
        Map value = MiCloudConfig.getSupportSubscreenAppList();
        // The update is skipped when the config's minimum exceeds 170120. A minimum of 170121 logs
        // and keeps the current table, while 170120 or below lets the update go ahead.
        if (170120 < MiCloudConfig.getMinSupportPhoneVersion()) {
            MirrorLogger.info3("MiCloudUtils", "updateSupportAppList: version is too low");
        } else if (value != null && value.size() != 0) {
            // Clearing before putAll leaves exactly the fetched entries, so packages that are no
            // longer listed remotely stop being supported.
            supportedApps.clear();
            supportedApps.putAll(value);
        }
    }
}
