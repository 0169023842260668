/*
 * Estimates the device class from the sysfs CPU entries, and supplies a readable device name and a
 * Play Services check. getDeviceType multiplies cpu0's maximum frequency by the core count and
 * buckets the product. A failed read yields -1, which leads to Normal.
 */
package com.belledex.yape.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Pattern;

public class CpuInfo
{
    public enum DeviceType
    {
        HighEnd,
        Normal,
        LowEnd
    }

    public static int getMaxFrequency()
    {
        try
        {
            // Reads the first line of cpu0's maximum-frequency file; -1 signals a missing or
            // unreadable file.
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String line = reader.readLine();
            reader.close();

            return Integer.parseInt(line);
        }
        catch (FileNotFoundException ex)
        {
            Log.e("EraseTool Tool", "Profile: file not found " + ex.getMessage());
        }
        catch (IOException ex)
        {
            Log.e("EraseTool Tool", "Profile: io exception " + ex.getMessage());
        }

        return -1;
    }

    public static int getNumCores()
    {
        try
        {
            class CpuFilter implements FileFilter
            {
                @Override
                public boolean accept(File pathname)
                {
                    // Counts only entries named cpu plus digits, such as cpu0 or cpu7, and skips
                    // names like cpufreq.
                    if (Pattern.matches("cpu[0-9]+", pathname.getName()))
                    {
                        return true;
                    }
                    return false;
                }
            }
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());
            // listFiles returns null when the directory cannot be listed; the resulting exception
            // is caught and -1 returned.
            return files.length;
        }
        catch (Exception ex)
        {
            Log.e("EraseTool Tool", "Profile: get num cores " + ex.getMessage());
            return -1;
        }
    }

    boolean IsMeaningful()
    {
        return (getMaxFrequency() > 0 && getNumCores() > 0);
    }

    public DeviceType getDeviceType()
    {
        // Example: 2,000,000 × 8 = 16,000,000 exceeds 6,000,000, giving HighEnd; 1,200,000 × 2 =
        // 2,400,000 sits at the lower limit, giving LowEnd.
        int perf = getMaxFrequency() * getNumCores();
        boolean meaningful = IsMeaningful();

        if (meaningful && perf > 3000 * 2000)
            return DeviceType.HighEnd;
        else if (meaningful && perf <= 2000 * 1200)
            return DeviceType.LowEnd;
        else
            return DeviceType.Normal;
    }

    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A case-insensitive prefix test avoids repeating the manufacturer: model "Xy 5" with
        // manufacturer "xy" gives "Xy 5", otherwise the result is "Xy", a space and the model.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase()))
        {
            return capitalize(model);
        }
        else
        {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Only the first character is uppercased; null or empty input gives "".
     */
    private static String capitalize(String s)
    {
        if (s == null || s.length() == 0)
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
        {
            return s;
        }
        else
        {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    public static boolean isGooglePlayServicesAvailable(Context context)
    {
        try
        {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            return status == ConnectionResult.SUCCESS;
        }
        catch(Exception e)
        {
            // Any exception counts as unavailable.
            return false;
        }
    }
}
