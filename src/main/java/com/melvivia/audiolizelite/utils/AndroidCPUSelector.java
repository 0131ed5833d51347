package com.melvivia.audiolizelite.utils;

import android.os.Build;

import com.melvivia.audiolizelite.model.Constants;

public class AndroidCPUSelector {

    /**
     * Any ABI other than x86 or armeabi-v7a maps to CPU_ERROR; ARMV7_NEO is never returned.
     */
    public int getCpuArch(){
        int CPU_ARCH;
        String cpu = Build.CPU_ABI;

        if( cpu.equals("x86")){
            CPU_ARCH = Constants.X86;

        }else if(cpu.equals("armeabi-v7a")){
            CPU_ARCH=Constants.ARMV7;
        }else {
            CPU_ARCH=Constants.CPU_ERROR;
        }
        return CPU_ARCH;
    }
}
