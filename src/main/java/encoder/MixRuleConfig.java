/*
 * Describes which playback to capture as sets of included and excluded uids and usages, and builds
 * an AudioMixingRule from them. The effective include set is the include set minus the exclude
 * set, and uids count only when needUid is true. equals and hashCode compare the effective include
 * sets, or the raw exclude sets when those are empty, which matches how toAudioMixingRule chooses
 * between include and exclude rules. toAudioMixingRule, setUid and setUsages synchronize on the
 * instance.
 */
package encoder;

import android.media.AudioAttributes;
import android.media.audiopolicy.AudioMixingRule;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

public class MixRuleConfig {
    public boolean needUid = false;
    /**
     * Ignored by every include calculation unless needUid is true, even when it is non-empty.
     */
    public Set uid = new CopyOnWriteArraySet();
    public Set excludeUid = new CopyOnWriteArraySet();
    /**
     * Defaults to USAGE_MEDIA alone, so a fresh config captures media playback.
     */
    public Set usage = new CopyOnWriteArraySet(Collections.singletonList(Integer.valueOf(AudioAttributes.USAGE_MEDIA)));
    public Set excludeUsage = new CopyOnWriteArraySet();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MixRuleConfig mixRuleConfig = (MixRuleConfig) o;
        if (!sameUids(mixRuleConfig)) {
            return false;
        }
        if (!sameUsages(mixRuleConfig)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Set includedUids = getIncludedUidSet();
        Set includedUsages = getIncludedUsageSet();
        // Mirrors equals: for example, usage {1} with excludeUsage {1} leaves no included usages,
        // so excludeUsage's hash is used for that part.
        int result = includedUids.isEmpty() ? excludeUid.hashCode() : includedUids.hashCode();
        return 31 * result + (includedUsages.isEmpty() ? excludeUsage.hashCode() : includedUsages.hashCode());
    }

    public void addUsage(int usage) {
        // The int is boxed to Integer, matching the Integer elements read back in the stream
        // methods.
        this.usage.add(usage);
    }

    public MixRuleConfig copy() {
        MixRuleConfig mixRuleConfig = new MixRuleConfig();
        mixRuleConfig.needUid = this.needUid;
        // The copy gets new ArraySet instances, so later edits to either object don't reach the
        // other; the copy's sets are ArraySets, not copy-on-write sets.
        mixRuleConfig.uid = new ArraySet(this.uid);
        mixRuleConfig.excludeUid = new ArraySet(this.excludeUid);
        mixRuleConfig.usage = new ArraySet(this.usage);
        mixRuleConfig.excludeUsage = new ArraySet(excludeUsage);
        return mixRuleConfig;
    }
    public synchronized AudioMixingRule toAudioMixingRule() {
        AudioMixingRule.Builder builder = new AudioMixingRule.Builder();
        // Exclusions are applied only when nothing is explicitly included.
        int[] includedUids = getIncludedUids();
        // Example: uid {1000, 1001}, excludeUid {1001} and needUid true give a single include rule
        // for 1000 and no uid exclusion. With needUid false, the includes are empty and 1001
        // becomes an exclude rule.
        if (includedUids.length > 0) {
            for (int uid : includedUids) {
                builder.addMixRule(AudioMixingRule.RULE_MATCH_UID, Integer.valueOf(uid));
            }
        } else {
            for (Integer uid : (Set<Integer>) excludeUid) {
                builder.excludeMixRule(AudioMixingRule.RULE_MATCH_UID, uid);
            }
        }
        int[] includedUsages = getIncludedUsages();
        if (includedUsages.length > 0) {
            for (int usage : includedUsages) {
                // Each usage is wrapped in AudioAttributes carrying only that usage, because the
                // attribute-usage rule matches on attributes.
                builder.addRule(new AudioAttributes.Builder().setUsage(usage).build(), AudioMixingRule.RULE_MATCH_ATTRIBUTE_USAGE);
            }
        } else {
            for (Integer usage : (Set<Integer>) excludeUsage) {
                builder.excludeRule(new AudioAttributes.Builder().setUsage(usage).build(), AudioMixingRule.RULE_MATCH_ATTRIBUTE_USAGE);
            }
        }
        return builder.build();
    }

    public int[] getIncludedUids() {
        // Returns an empty array when needUid is false or uid is empty, which sends
        // toAudioMixingRule to its uid-exclusion branch.
        if (uid.size() > 0 && needUid) {
            return ((Set<Integer>) uid).stream()
                    .filter(integer -> !excludeUid.contains(integer))
                    .mapToInt(integer -> integer)
                    .toArray();
        } else {
            return new int[0];
        }
    }

    public Set getIncludedUidSet() {
        // The empty result is immutable, so callers must not add to it.
        Set emptySet = Collections.emptySet();
        if (uid.size() > 0 && needUid) {
            return (Set) uid.stream()
                    .filter(integer -> !excludeUid.contains(integer))
                    .collect(Collectors.toSet());
        } else {
            return emptySet;
        }
    }

    public final int[] getIncludedUsages() {
        return ((Set<Integer>) usage).stream()
                .filter(integer -> !excludeUsage.contains(integer))
                .mapToInt(integer -> integer)
                .toArray();
    }

    public final Set getIncludedUsageSet() {
        return (Set) usage.stream()
                .filter(integer -> !excludeUsage.contains(integer))
                .collect(Collectors.toSet());
    }

    public boolean sameUids(MixRuleConfig mixRuleConfig) {
        Set includedUids = getIncludedUidSet();
        Set otherIncludedUids = mixRuleConfig.getIncludedUidSet();
        // Different sizes reject early. Equal sizes of zero fall through to compare the exclude
        // sets, since that is what the rule would use.
        if (includedUids.size() != otherIncludedUids.size()) {
            return false;
        }
        if (includedUids.size() > 0) {
            if (!includedUids.equals(otherIncludedUids)) {
                return false;
            }
            return true;
        } else if (!excludeUid.equals(mixRuleConfig.excludeUid)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same structure as sameUids, but usages have no needUid gate, so only exclusions can empty
     * the include set.
     */
    public boolean sameUsages(MixRuleConfig config) {
        Set includedUsages = getIncludedUsageSet();
        Set otherIncludedUsages = config.getIncludedUsageSet();
        if (includedUsages.size() != otherIncludedUsages.size()) {
            return false;
        }
        if (includedUsages.size() > 0) {
            if (!includedUsages.equals(otherIncludedUsages)) {
                return false;
            }
            return true;
        } else if (!excludeUsage.equals(config.excludeUsage)) {
            return false;
        } else {
            return true;
        }
    }

    public void removeUsage(int usage) {
        // The int is boxed and Set.remove(Object) is called; there is no index overload here, so
        // the value itself is removed.
        this.usage.remove(usage);
    }

    public void setNeedUid(boolean needUid) {
        this.needUid = needUid;
    }

    /**
     * toAudioMixingRule takes this lock; other methods don't, so they can observe uid cleared but
     * not yet refilled.
     */
    public synchronized void setUid(Set set) {
        uid.clear();
        uid.addAll(set);
    }

    /**
     * Clears and refills the same set instance under the instance lock, like setUid, so references
     * held elsewhere see the new contents.
     */
    public synchronized void setUsages(Set set) {
        usage.clear();
        usage.addAll(set);
    }

    @Override
    public String toString() {
        // Prints the raw sets, not the effective include sets used by equals and
        // toAudioMixingRule.
        return "uid:" + TextUtils.join(",", uid) + ", excludeUid:" + TextUtils.join(",", excludeUid) + ", needUid:" + needUid + ", usage:" + TextUtils.join(",", usage) + ", excludeUsage:" + TextUtils.join(",", excludeUsage);
    }
}
