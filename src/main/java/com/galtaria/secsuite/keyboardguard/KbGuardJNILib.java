/*
 * Wraps the native library "keyboardGuard" as one password-input session per instance. The
 * constructor asks the native side to open a session for a context and template name and keeps the
 * returned handle; every instance method then forwards to its native counterpart with that handle.
 * Characters are pushed, popped and cleared one at a time and held natively, alongside policy
 * setters (lengths, regex, dictionary filter, nonce, public key, license, algorithm mode,
 * protocol). Callers read the encrypted result, length, complexity, checksum and error code back,
 * and dispose releases the session. A static root check works apart from any session by starting a
 * "su" process.
 */
package com.galtaria.secsuite.keyboardguard;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;

public class KbGuardJNILib {
	
	/**
	 * Starts at -1 and is overwritten in the constructor by whatever initNativeSession returns;
	 * every instance method passes this value on, and nothing in this class checks it before use.
	 */
	private int sessionHandle = -1;
    private String name = null;

	/**
	 * Each native declaration binds by name and signature to a function in the loaded library, so
	 * renaming a method or changing a parameter type makes the call throw UnsatisfiedLinkError
	 * when it is first used.
	 */
	private native int initNativeSession(Context ctx, String template);
	private native void disposeNativeSession(int handle);
	private native int getNativeVerify(int handle);
	private native String getNativeEncResult(int handle);
	private native long getNativeVersion(int handle);
	private native String getNativeChecksum(int handle,int index);
	private native String getNativeLastErrorCode(int handle);
	private native String getNativeKBProtocol(int handle);
	private native String getNativeDeviceInfo(int handle);

	private native void clearNativeAllChar(int handle);
	private native int delNativeLastChar(int handle);
	private native int putNativeChar(int handle, String ch);

	private native boolean setNativeLicense(int handle, String license);
	private native boolean syncNativeKBProtocol(int handle,String s);
	private native void setNativeDictFilter(int handle, String s);
	private native void setNativeNonce(int handle, String nonce);
	private native void setNativeMinLength(int handle, int minLength);
	private native void setNativeMaxLength(int handle, int maxLength);
	private native void setNativeRegex(int handle, String regex);
	private native void setNativeAlgorithmMode(int handle, int algorithmMode);
	private native int getNativeComplexLevel(int handle);

	private native boolean setNativePublicKeyDER(int handle, String s);
	private native int getNativeLength(int handle);
	
	static {
		// Runs once when the class is initialised, before any constructor or static method, so the
		// native methods are bound before first use; on Android the name resolves to
		// libkeyboardGuard.so.
		System.loadLibrary("keyboardGuard");
	}
	
	/**
	 * constructor
	 */
	public KbGuardJNILib(Context ctx, String templateName) {
		// The session is opened before anything else, so the handle exists for every later call;
		// the template name is kept only for getName.
		this.sessionHandle = this.initNativeSession(ctx, templateName);
        this.name = templateName;
	}

    public String getName() {
        return name;
    }

    // 释放会话
    public void dispose() { this.disposeNativeSession(this.sessionHandle); }
	
	// 获取组件版本号
	public long getVersion() { return this.getNativeVersion(this.sessionHandle); }

    // 软键盘版本验证码校验
	public int verify() { return this.getNativeVerify(this.sessionHandle); }
	
	/**
	 * 软键盘校验码计算值
	 * @return 校验码
	 */
	public String getChecksum(int k) { return this.getNativeChecksum(this.sessionHandle,k); }

    // 加密密码值
    public String getEncResult() throws UnsupportedEncodingException { return this.getNativeEncResult(this.sessionHandle); }

	// 获取SDK最后一次错误码
	public String getLastErrorCode() { return this.getNativeLastErrorCode(this.sessionHandle); }

    public String getKbProtocol() { return getNativeKBProtocol(this.sessionHandle); }

    /**
	 * set dictionary filter
	 */
	public void setDictFilter(String mode) { this.setNativeDictFilter(this.sessionHandle, mode); }
	
	/**
	 * set nonce
	 * @param nonce: nonce
	 */
	public void setNonce(String nonce) { this.setNativeNonce(this.sessionHandle, nonce); }
	
	/**
	 * set max length
	 * @param maxLength: max length
	 */
	public void setMaxLength(int maxLength) { this.setNativeMaxLength(this.sessionHandle, maxLength); }

	/**
	 * set min length
	 * @param minLength: min length
	 */
	public void setMinLength(int minLength) { this.setNativeMinLength(this.sessionHandle, minLength); }
	
	/**
	 * set regex pattern
	 */
	public void setRegex(String regex) { this.setNativeRegex(this.sessionHandle, regex); }
	
	/**
	 * set public key for guard sdk
	 */
	public boolean setpublicKeyDER(String publicKey) {
		// The key string goes to the native side unchanged, and its boolean result is returned as
		// is.
		return this.setNativePublicKeyDER(this.sessionHandle, publicKey);
	}

	/**
	 * @return password complex level
	 */
	public int getComplexLevel() {
		return this.getNativeComplexLevel(this.sessionHandle);
	}

    /**
	 * 设置密码加密值返回结果所需的算法
	 * @param algorithmMode 整型，选择密码加密值返回结果所需的算法
	 */
	public void setAlgorithmMode(int algorithmMode) { this.setNativeAlgorithmMode(this.sessionHandle, algorithmMode); }
	

    /**
	 * 同步软键盘安全策略配置
	 * @param settings: 软键盘安全策略配置
	 * @return 是否成功
	 */
	public boolean syncKBProtocol(String settings){
        return syncNativeKBProtocol(sessionHandle,settings);
	}
	/**
	 *
	 * @return 密码输入长度
	 */
	public int getLength() {
		// Counts the characters held on the native side, so it reflects earlier pushPwdChar,
		// popPwdChar and setPwdEidtextClear calls.
		return this.getNativeLength(this.sessionHandle);
	}
	
	/**
	 * 设置 License
	 * @return boolean
	 */
	public boolean setLicense(String license){
		return this.setNativeLicense(this.sessionHandle,license);
	}
	/**
	 *字符压入
	 * @param ch
	 *             需要压入的字符
	 */
	public void pushPwdChar(String ch){
		// The int returned by putNativeChar is not passed back; callers see no result from a push.
		this.putNativeChar(this.sessionHandle,ch);
	}
	/**
	 *删除最后压入的字符
	 */
	public void popPwdChar(){
		// As with pushing, the int from delNativeLastChar is dropped.
		this.delNativeLastChar(this.sessionHandle);
	}
	/**
	 *清空密码输入框
	 *
	 */
	public void setPwdEidtextClear(){
		this.clearNativeAllChar(this.sessionHandle);
	}



    /**
     * 获取设备信息
     * @return String
     */
    public String getDeviceInfo() { return getNativeDeviceInfo(this.sessionHandle); }


    /**
     * 检测手机root环境
     */
    public static boolean isRoot(){
        // Needs no session handle; the answer comes entirely from checkSuBinary.
        return checkSuBinary();
    }

    /**
     * Static synchronized, so concurrent callers run their su probes one at a time.
     */
    private static synchronized boolean checkSuBinary() {
        boolean res = false;
        // Device has root access or not.
        Process process = null;
        DataOutputStream os = null;
        try {
            // If no su binary can be run, exec throws and the catch returns false. Otherwise
            // "exit\n" is written to the shell's stdin so it ends, and only an exit status of 0
            // counts as root.
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("exit\n");
            os.flush();
            // Blocks the calling thread until the su process ends.
            int exitValue = process.waitFor();
            if (exitValue == 0) {
                // Device has root access.
                res = true;
            } else {
                res = false;
            }
        } catch (Exception e) {
            res = false;
        } finally {
            // Runs on every path to close the stream and end the process; an exception here is
            // only printed and leaves res as it was.
            try {
                if (os != null) {
                    os.close();
                }
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }
}
