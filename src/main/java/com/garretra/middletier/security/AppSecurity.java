/*
 * Runs three checks on the running app, each calling a Context or PackageManager method by
 * reflection, with the method name produced by StringCodec.decode. Every method catches any
 * exception, prints the stack trace and returns a fallback: false for the two checks, an empty
 * string for readAppString.
 */
package com.garretra.middletier.security;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Base64;

import java.lang.reflect.Method;
import java.security.MessageDigest;

public class AppSecurity
{
    /**
     * Calls the no-argument method named by the decoded string on the context's runtime class,
     * casts the result to ApplicationInfo and tests the FLAG_DEBUGGABLE bit; if the lookup, call
     * or cast fails, the result stays false.
     */
    public static boolean isDebuggable(Context context)
    {
        boolean debuggable = false;

        try
        {
            Class objContext=context.getClass();
            Method objContextMethod;
            objContextMethod=objContext.getMethod(StringCodec.decode("ombAxxtqkibqwvIvnw",8));
            ApplicationInfo objAppInfo=(ApplicationInfo)objContextMethod.invoke(context);

            debuggable = (0 != (objAppInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return debuggable;
    }
    /**
     * True only when sSignature equals, character for character, the Base64 text (NO_WRAP, so no
     * line breaks) of the SHA-1 digest of the first signing certificate.
     */
    public static boolean checkSignature(Context context,String sSignature)
    {
        String packageManagerName=StringCodec.decode("ombPiksiomMiviomz",8);
        String packageInfoName=StringCodec.decode("ombPiksiomIvnw",8);
        try
        {
            Class objContext=context.getClass();
            Method objContextMethod;
            objContextMethod=objContext.getMethod(packageManagerName);
            Object packageManager=objContextMethod.invoke(context);

            Class objPackageManager=packageManager.getClass();
            Method objPackageMethod;
            // The second lookup must find a method that takes a String and an int; it is called
            // with this app's own package name.
            objPackageMethod=objPackageManager.getMethod(packageInfoName,String.class,int.class);
            PackageInfo packageInfo=(PackageInfo)objPackageMethod.invoke(packageManager,context.getPackageName(),64);

            MessageDigest messageDigest = MessageDigest.getInstance("SHA");
            messageDigest.update(packageInfo.signatures[0].toByteArray());
            String sMessageCode=Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
            if (sSignature.equals(sMessageCode))
                return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Returns the String given by the decoded no-argument method on the context, or "" when the
     * lookup, call or cast fails.
     */
    public static String readAppString(Context context)
    {
        String sAppID="";
        try
        {
            Class objContext=context.getClass();
            Method objContextMethod;
            objContextMethod=objContext.getMethod(StringCodec.decode("rpePlnvlrpNlxp",11));
            sAppID=(String)objContextMethod.invoke(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sAppID;
    }
}
