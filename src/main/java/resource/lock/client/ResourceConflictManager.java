/*
 * Decides, from a request's preempt and yield settings, whether a current holder can be preempted
 * and whether an owner must yield. Both checks only restrict the res:channel_p2p type; every other
 * type returns true at once. For p2p, the grab_all or yield_all list names business ids that
 * block, while the grab_none or yield_none list names the only ids allowed through. In these
 * methods the conflict rules held in ownerStates are only passed to ResourceTrace.
 */
package resource.lock.client;

import android.content.Context;
import android.text.TextUtils;

import app.resource.lock.ResourceLockLog;
import app.resource.lock.RulesManager;
import trace.ResourceTrace;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资源冲突管理类
 * 处理资源之间的冲突
 */
public class ResourceConflictManager {
    private static final String TAG = "ResourceConflictManager";

    /**
     * Static, so each new manager replaces the rules seen by every instance with whatever map
     * RulesManager returns.
     */
    public static Map ownerStates = new ConcurrentHashMap<>();

    public ResourceConflictManager(Context context) {
        // load conflict rules
        ownerStates = RulesManager.getInstance().getResourceConflictRules(context);
    }

    public boolean canPreempt(String currentResType, String currentBizId, ResourceRequest request) {
        if (!TextUtils.equals(currentResType, "res:channel_p2p")) {
            ResourceLockLog.info(TAG, "canPreempt: resourceType: " + currentResType + " can be preempted");
            return true;
        }

        Map preemptMap = request.getPreemptConfig();
        List whiteList = preemptMap == null ? null : (List) preemptMap.get("grab_all");
        List blackList = preemptMap != null ? (List) preemptMap.get("grab_none") : null;

        ResourceTrace.trace(ownerStates.get(request.getBizId()));

        // The white list is checked first, so an id listed in grab_all blocks even if grab_none
        // also lists it. With grab_none = [cast], a holder "share" gives false and a holder "cast"
        // gives true; with no preempt config at all the result is true.
        if (whiteList != null && whiteList.contains(currentBizId)) {
            ResourceLockLog.info(TAG, "canPreempt: grab_all mode, current holder: " + currentBizId + " is in white list, can not be preempted");
            return false;
        } else if (blackList != null && !blackList.contains(currentBizId)) {
            ResourceLockLog.info(TAG, "canPreempt: grab_none mode, current holder: " + currentBizId + " is not in white list, can not be preempted");
            return false;
        }else{
            ResourceLockLog.info(TAG, "canPreempt: current holder: " + currentBizId + " can be preempted by " + request.getBizId());
            return true;
        }
    }

    public boolean needYield(String currentResType, String preemptBizId, ResourceRequest request) {
        String ownerBizId = request.getBizId();
        if(!TextUtils.equals(currentResType, "res:channel_p2p")){
            ResourceLockLog.info(TAG, "needYield: resourceType is " + currentResType + ", need yield");
            return true;
        }

        Map yieldMap = request.getYieldConfig();
        List whiteList = yieldMap == null ? null : (List) yieldMap.get("yield_all");
        List blackList = yieldMap != null ? (List) yieldMap.get("yield_none") : null;

        ResourceTrace.trace(ownerStates.get(ownerBizId));


        // Same rule applied to the preempting id: with yield_all = [cast] and preemptBizId "cast"
        // the result is false, with yield_none = [cast] only "cast" may take the resource, and
        // with no yield config the owner always yields.
        if(whiteList != null && whiteList.contains(preemptBizId)){
            ResourceLockLog.info(TAG, " needYield: yield_all mode, preempt BizId: " + preemptBizId + " is in white list, can not yield");
            return false;
        }
        if(blackList != null && !blackList.contains(preemptBizId)){
            ResourceLockLog.info(TAG, "needYield: yield_none mode, preempt BizId: " + preemptBizId + " is not in white list, can not yield");
            return false;
        }else{
            ResourceLockLog.info(TAG, "needYield: ownerBizId: " + ownerBizId + " need yield to " + request.getBizId());
            return true;
        }


    }

}
