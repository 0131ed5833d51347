package com.melvivia.audiolizelite.utils;

import android.os.Build;

public class AndroidCPUSelector {

    /**
     * Any ABI other than x86 or armeabi-v7a maps to 3; 2 is never returned.
     */
    public int getCpuArch(){
        int CPU_ARCH;
        String cpu = Build.CPU_ABI;

        if( cpu.equals("x86")){
            CPU_ARCH = 0;

        }else if(cpu.equals("armeabi-v7a")){
            CPU_ARCH=1;
        }else {
            CPU_ARCH=3;
        }
        return CPU_ARCH;
    }
}
