/*
 * Static helpers that look up Android resources by name, fetch and format string resources, and
 * convert dimension values to pixels. Dimensions use the display metrics of the given context or,
 * when it is null, of the system.
 */
package com.evvilio.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;

public class ResourceUtils
{
	public static int getImgResourceId(String fileName, Context ctx) {
        return getResourceId(fileName, "drawable", ctx);
    }
	
	/**
	 * Returns 0 when the context is null or either name is empty. getIdentifier also returns 0 for
	 * a name it cannot find, so callers check for 0 in both cases.
	 */
	public static int getResourceId(String fileName, String defType, Context ctx) {
		return (ctx != null && !TextUtils.isEmpty(defType) && !TextUtils.isEmpty(fileName))
                ? ctx.getResources().getIdentifier(fileName, defType, ctx.getPackageName()) : 0;
	}
	
	public static String getString(int id, Context ctx)
	{
		return ctx.getString(id);
	}

	public static String getString(int id, String arg0, Context ctx)
	{
		String ret = ctx.getString(id);
		// The resource string needs a format specifier such as %s; "Hi %s" with "Bob" gives "Hi
		// Bob".
		ret = String.format(ret, arg0);
		return ret;
	}

	public static String getString(int id, int idArg0, Context ctx)
	{
		String ret = ctx.getString(id);
		String arg0 = ctx.getString(idArg0);
		ret = String.format(ret, arg0);
		return ret;
	}
	
	public static float applyDimension(Context ctx, int unit, float value)
	{
		Resources res = null;
				
		if(ctx == null)
		{
			res = Resources.getSystem();
		}
		else
		{
			res = ctx.getResources();
		}
		
		return TypedValue.applyDimension(unit, value, res.getDisplayMetrics());
	}
}
