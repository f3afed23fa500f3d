package com.evmerex.jna.win32;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

public interface Psapi extends Library {
	
	Psapi INSTANCE = (Psapi) Native.loadLibrary("psapi", Psapi.class);
	
    public static final int PROCESS_ALL_ACCESS = 0x001F0FFF;
    public static final int PROCESS_CREATE_PROCESS = 0x0080;
    public static final int PROCESS_CREATE_THREAD = 0x0002;
    public static final int PROCESS_DUP_HANDLE = 0x0040;
    public static final int PROCESS_QUERY_INFORMATION = 0x0400;
    public static final int PROCESS_SET_INFORMATION = 0x0200;
    public static final int PROCESS_TERMINATE = 0x0001;
    public static final int PROCESS_VM_OPERATION = 0x0008;
    public static final int PROCESS_VM_READ = 0x0010;
    public static final int PROCESS_VM_WRITE = 0x0020;
    
    // BOOL WINAPI EnumProcesses(__out DWORD *pProcessIds, __in DWORD cb, __out DWORD *pBytesReturned);
    public boolean EnumProcesses(int[] processes, int cb, IntByReference pBytesReturned);

    // BOOL WINAPI EnumProcessModules(__in HANDLE hProcess, __out HMODULE* hModules, __in DWORD cb, __out LPDWORD lpcbNeeded);
    public boolean EnumProcessModules(W32API.HANDLE hProcess, int[] hModule, int cb, IntByReference pBytesReturned);

    // DWORD WINAPI GetModuleBaseNameA(__in HANDLE hProcess, __in_opt HMODULE hModule, __out LPTSTR lpBaseName, __in DWORD nSize);
    public int GetModuleBaseNameA(W32API.HANDLE hProcess, int hModule, W32API.LPCSTR lpBaseName, int size);
}
