/*
 * JNA mapping of the Windows advapi32 calls that read and change the privileges of a process
 * token, with the native structures they pass. Win32 chains them: OpenProcessToken yields a token
 * handle, LookupPrivilegeValueA turns a name such as SE_DEBUG_NAME into a LUID, and that LUID goes
 * into a TOKEN_PRIVILEGES for AdjustTokenPrivileges or into a PRIVILEGE_SET for PrivilegeCheck.
 */
package com.evmerex.jna.win32;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

public interface AdvApi32 extends Library {
	
	/**
	 * Shared proxy, bound once when the interface is initialized.
	 */
	AdvApi32 INSTANCE = (AdvApi32) Native.loadLibrary("advapi32", AdvApi32.class);
	
    public static final String SE_BACKUP_NAME 			= "SeBackupPrivilege";
    public static final String SE_RESTORE_NAME 			= "SeRestorePrivilege";
    public static final String SE_TCB_NAME 				= "SeTcbPrivilege";
    public static final String SE_DEBUG_NAME 			= "SeDebugPrivilege";
    
    public static final int TOKEN_ADJUST_DEFAULT 		= 0x0080;
    public static final int TOKEN_ADJUST_GROUPS 		= 0x0040;
    public static final int TOKEN_ADJUST_PRIVILEGES	 	= 0x0020;
    public static final int TOKEN_ALL_ACCESS 			= 0xF00FF;
    public static final int TOKEN_ASSIGN_PRIMARY 		= 0x0001;
    public static final int TOKEN_DUPLICATE 			= 0x0002;
    public static final int TOKEN_EXECUTE 				= 0x20000; // STANDARD_RIGHTS_EXECUTE
    public static final int TOKEN_IMPERSONATE 			= 0x0004;
    public static final int TOKEN_QUERY 				= 0x0008;
    public static final int TOKEN_QUERY_SOURCE 			= 0x0010;
    public static final int TOKEN_READ 					= 0x20008; //STANDARD_RIGHTS_READ|TOKEN_QUERY
    public static final int TOKEN_WRITE 				= 0x200E0; //STANDARD_RIGHTS_WRITE|TOKEN_ADJUST_PRIVILEGES|TOKEN_ADJUST_GROUPS|TOKEN_ADJUST_DEFAULT

    /**
     * Whether the token holds the listed privileges comes back in result; the boolean return only
     * tells whether the call itself succeeded.
     */
    boolean PrivilegeCheck(W32API.HANDLE token, PRIVILEGE_SET requiredPrivileges, IntByReference result);

    boolean LookupPrivilegeValueA(String lpSystemName, String lpName, LUID lpLuid);

    boolean OpenProcessToken(W32API.HANDLE ProcessHandle, int DesiredAccess, W32API.HANDLEByReference TokenHandle);

    /**
     * Set in an entry's Attributes to enable that privilege when the entry is applied.
     */
    public static final int SE_PRIVILEGE_ENABLED 		= 0x00000002;

    /**
     * PreviousState may be null with BufferLength 0 when the old state is not wanted.
     */
    boolean AdjustTokenPrivileges(W32API.HANDLE TokenHandle, boolean DisableAllPrivileges, TOKEN_PRIVILEGES NewState, int BufferLength,
                                  TOKEN_PRIVILEGES PreviousState, IntByReference ReturnLength);

    public static class PRIVILEGE_SET extends Structure {
        public int PrivilegeCount;
        public int Control;

        /**
         * Construct a PRIVILEGE_SET structure large enough to hold N privileges
         * @param privileges The number of privileges to allocate space to hold
         */
        public PRIVILEGE_SET(int privileges) {
        	// The array is filled before allocateMemory because JNA sizes the native block from
        	// its length; PrivilegeCount is not set here.
        	this.Privilege = new LUID_AND_ATTRIBUTES[privileges];
        	for (int i = 0; i < privileges; i++) {
        		this.Privilege[i] = new LUID_AND_ATTRIBUTES();
        	}
        	allocateMemory();
        }

             public LUID_AND_ATTRIBUTES[] Privilege;
     }

    public static class LUID extends Structure {
        public int LowPart;
        public int HighPart;
    }

    public static class LUID_AND_ATTRIBUTES extends Structure {
        public LUID Luid;
        public int Attributes;
    }

    public static class TOKEN_PRIVILEGES extends Structure {
        public int PrivilegeCount;
        public LUID_AND_ATTRIBUTES[] Privileges;
        
        /**
         * One empty entry; PrivilegeCount stays 0 and allocateMemory is not called here.
         */
        public TOKEN_PRIVILEGES() {
        	this.Privileges = new LUID_AND_ATTRIBUTES[1];
        	this.Privileges[0] = new LUID_AND_ATTRIBUTES();
        }

        /**
         * Construct a TOKEN_PRIVILEGES structure large enough to hold N privileges
         * @param privileges The number of privileges to allocate space to hold
         */
        public TOKEN_PRIVILEGES(int privileges) {
        	this.Privileges = new LUID_AND_ATTRIBUTES[privileges];
        	for (int i = 0; i < privileges; i++) {
        		this.Privileges[i] = new LUID_AND_ATTRIBUTES();
        	}
        	// The count equals the array length, so every allocated entry is applied; each entry's
        	// Luid and Attributes still need filling first.
        	PrivilegeCount = privileges;
        	allocateMemory();
        }
    }
}
