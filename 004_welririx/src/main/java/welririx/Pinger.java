/*
 * Exposes static CLR ping and traceroute operations to Java. Ping returns a PingEntry proxy that
 * FormatDetail or FormatSimple turn into text, while PingResultAsJSON returns a string directly
 * from the same four arguments. Likewise, Tracert yields an enumerable that FormatTrace accepts,
 * and TracerouteToFormattedString returns text directly.
 */
package welririx;

/**
 * Proxy for WelriRix.Pinger. Every operation is a static native call, so none of them needs an
 * instance.
 */
@net.sf.jni4net.attributes.ClrType
public class Pinger extends system.Object {
    
    protected Pinger(net.sf.jni4net.inj.INJEnv __env, long __handle) {
        super(__env, __handle);
    }
    
    @net.sf.jni4net.attributes.ClrConstructor("()V")
    public Pinger() {
        // No CLR object exists yet, so the superclass gets a null environment and zero handle
        // until the native constructor call binds one; the static methods below need no instance.
        super(((net.sf.jni4net.inj.INJEnv)(null)), ((long)(0)));
        __ctorPinger0(this);
    }
    
    @net.sf.jni4net.attributes.ClrMethod("()V")
    private native static void __ctorPinger0(net.sf.jni4net.inj.IClrProxy thiz);
    
    private static system.Type staticType;
    
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;III)LSystem/String;")
    public native static java.lang.String PingResultAsJSON(java.lang.String hostname, int count, int bufferSize, int timeout);
    
    /**
     * The returned CLR object is wrapped in a PingEntry proxy, so its properties are read
     * afterwards through further native calls.
     */
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;III)LWelriRix/PingEntry;")
    public native static welririx.PingEntry Ping(java.lang.String hostname, int count, int bufferSize, int timeout);
    
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;II)LSystem/String;")
    public native static java.lang.String TracerouteToFormattedString(java.lang.String hostname, int maxHops, int timeout);
    
    /**
     * Arguments run hostname, timeout, request, unlike TracerouteToFormattedString's hostname,
     * maxHops, timeout; swapping the two int arguments still compiles. The generic CLR enumerable
     * comes back as the non-generic IEnumerable proxy type.
     */
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;II)[[LSystem/Collections/Generic/IEnumerable`1;")
    public native static system.collections.IEnumerable Tracert(java.lang.String hostname, int timeout, int request);
    
    @net.sf.jni4net.attributes.ClrMethod("(LWelriRix/PingEntry;)LSystem/String;")
    public native static java.lang.String FormatDetail(welririx.PingEntry pingEntry);
    
    @net.sf.jni4net.attributes.ClrMethod("(LWelriRix/PingEntry;)LSystem/String;")
    public native static java.lang.String FormatSimple(welririx.PingEntry pingEntry);
    
    /**
     * Takes the same enumerable type that Tracert returns, so a Tracert result can be passed
     * straight in.
     */
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;I[[LSystem/Collections/Generic/IEnumerable`1;)LSystem/String;")
    public native static java.lang.String FormatTrace(java.lang.String hostname, int timeout, system.collections.IEnumerable request);
    
    public static system.Type typeof() {
        return staticType;
    }
    
    private static void InitJNI(net.sf.jni4net.inj.INJEnv env, system.Type staticType) {
        Pinger.staticType = staticType;
    }
}

//:ns=WelriRix
//:c=Pinger:system.Object
//:ctor=.ctor:()V
//:m=PingResultAsJSON:LSystem.String;LSystem.String;III
//:m=Ping:LWelriRix.PingEntry;LSystem.String;III
//:m=TracerouteToFormattedString:LSystem.String;LSystem.String;II
//:m=Tracert:[[LSystem.Collections.Generic.IEnumerable`1;LSystem.String;II
//:m=FormatDetail:LSystem.String;LWelriRix.PingEntry;
//:m=FormatSimple:LSystem.String;LWelriRix.PingEntry;
//:m=FormatTrace:LSystem.String;LSystem.String;I[[LSystem.Collections.Generic.IEnumerable`1;
//:endns
