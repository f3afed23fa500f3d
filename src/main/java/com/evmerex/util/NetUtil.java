/*
 * Clears the operating system's DNS cache by launching the platform's flush command.
 */
package com.evmerex.util;

import com.sun.jna.Platform;

public class NetUtil {
  
  /* Private Constructor */
  private NetUtil(){}
  
  public static void flushDns(){
    try{
      ProcessBuilder pb = new ProcessBuilder();
      if(Platform.isMac()){
        pb.command("dscacheutil","-flushcache");
      } else if(Platform.isWindows()){
        pb.command("ipconfig","/flushdns");
      } else if(Platform.isLinux()){
        pb.command("/etc/init.d/nscd", "restart");   
      }
      
      // Started without waiting. On other platforms no command is set, and the resulting exception
      // is swallowed.
      pb.start();
      
    }catch(Exception e){}
  }
}
