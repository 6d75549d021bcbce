/*
 * Queries the subscription id for a SIM slot. A null or non-numeric answer makes parseInt throw,
 * and -1 is returned.
 */
package app.util;

import android.content.Context;

import query.QueryHelper;
import query.QueryKey;

public abstract class SubIdUtils {
    public static int getSubId(final Context context,final int sim) {
        String value= QueryHelper.query(context,QueryKey.SUB_ID,String.valueOf(sim));
        try {
            return Integer.parseInt(value);
        }catch (NumberFormatException e){
            return -1;
        }
    }
}
