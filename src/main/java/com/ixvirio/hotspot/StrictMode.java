/*
 * Uses reflection to call android.os.StrictMode and relax the current thread's policy. The
 * constructor finds the ThreadPolicy and ThreadPolicy.Builder nested classes and creates a
 * builder. permitAll then calls permitAll and build on that builder and installs the result with
 * setThreadPolicy. Only a missing StrictMode class is reported to the caller; any other failure is
 * ignored, which leaves the builder null so that permitAll does nothing.
 */
package com.ixvirio.hotspot;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class StrictMode {
    private Class<?> threadPolicy = null;
    private Class<?> threadPolicyBuilder = null;
    private Object strictModePolicyBuilder = null;
    private Class<?> strictMode = null;
    public StrictMode() throws ClassNotFoundException {
        try {
            this.strictMode = Class.forName("android.os.StrictMode");
            Class<?>[] innerClasses = this.strictMode.getClasses();
            int i;
            // Nested classes are matched by their binary names, which use $.
            for (i = 0; i < innerClasses.length; i++) {
                if (innerClasses[i].getName().equals("android.os.StrictMode$ThreadPolicy")) {
                    this.threadPolicy = innerClasses[i];
                    break;
                }
            }
            // If ThreadPolicy was not found, this throws; the general catch swallows it and the
            // builder stays null.
            innerClasses = threadPolicy.getClasses();
            for (i = 0; i < innerClasses.length; i++) {
                if (innerClasses[i].getName().equals("android.os.StrictMode$ThreadPolicy$Builder")) {
                    this.threadPolicyBuilder = innerClasses[i];
                    break;
                }
            }
            Constructor<?> ctor = threadPolicyBuilder.getConstructor();
            this.strictModePolicyBuilder = ctor.newInstance();
        } catch (ClassNotFoundException e) {
            throw(e);
        } catch (Exception e) {
        }
    }
    public void permitAll() {
        if (strictModePolicyBuilder != null) {
	    try {
		Method m;
		Object policy;

		m  = threadPolicyBuilder.getMethod("permitAll", null);
		// permitAll returns the builder, which is kept so that build runs on the configured
		// instance.
		strictModePolicyBuilder = m.invoke(strictModePolicyBuilder, null);
					
		m = threadPolicyBuilder.getMethod("build", null);
		policy = m.invoke(strictModePolicyBuilder, null);
		Method setThreadPolicy;
		// setThreadPolicy is static, so it is invoked with a null receiver.
		setThreadPolicy = strictMode.getMethod("setThreadPolicy", this.threadPolicy);
		setThreadPolicy.invoke(null, policy);
	    } catch (Exception e) {}
        }
    }
}
