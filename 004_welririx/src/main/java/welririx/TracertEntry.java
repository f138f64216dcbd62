/*
 * Represents one traceroute hop on the CLR side, with a hop number, address, hostname, replied
 * hostname, reply time and reply status, each reached through a native getter and setter. The
 * proxy holds no values itself; every read and write goes to the CLR object.
 */
package welririx;

/**
 * Java proxy for WelriRix.TracertEntry. It has no Java fields besides staticType, so all property
 * values are held on the CLR object.
 */
@net.sf.jni4net.attributes.ClrType
public class TracertEntry extends system.Object {
    
    /**
     * Wraps an existing CLR object identified by the given environment and handle, without
     * creating a new one.
     */
    protected TracertEntry(net.sf.jni4net.inj.INJEnv __env, long __handle) {
        super(__env, __handle);
    }
    
    @net.sf.jni4net.attributes.ClrConstructor("()V")
    public TracertEntry() {
        // A null environment and zero handle are passed because no CLR object exists until the
        // native call on the next line creates one and attaches it to this proxy.
        super(((net.sf.jni4net.inj.INJEnv)(null)), ((long)(0)));
        __ctorTracertEntry0(this);
    }
    
    @net.sf.jni4net.attributes.ClrMethod("()V")
    private native static void __ctorTracertEntry0(net.sf.jni4net.inj.IClrProxy thiz);
    
    private static system.Type staticType;
    
    @net.sf.jni4net.attributes.ClrMethod("()I")
    public native int getHopID();
    
    @net.sf.jni4net.attributes.ClrMethod("(I)V")
    public native void setHopID(int value);
    
    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getAddress();
    
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setAddress(java.lang.String value);
    
    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getHostname();
    
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setHostname(java.lang.String value);
    
    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getRepliedHostname();
    
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setRepliedHostname(java.lang.String value);
    
    /**
     * Reply time crosses as a CLR 64-bit integer, so it arrives as a Java long.
     */
    @net.sf.jni4net.attributes.ClrMethod("()J")
    public native long getReplyTime();
    
    @net.sf.jni4net.attributes.ClrMethod("(J)V")
    public native void setReplyTime(long value);
    
    /**
     * The CLR status is an IPStatus enumeration, which reaches Java only as a system.Enum proxy;
     * setReplyStatus likewise needs an Enum proxy of that CLR type rather than a Java enum.
     */
    @net.sf.jni4net.attributes.ClrMethod("()LSystem/Net/NetworkInformation/IPStatus;")
    public native system.Enum getReplyStatus();
    
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/Net/NetworkInformation/IPStatus;)V")
    public native void setReplyStatus(system.Enum value);
    
    /**
     * Returns null until the bridge has run InitJNI.
     */
    public static system.Type typeof() {
        return staticType;
    }
    
    private static void InitJNI(net.sf.jni4net.inj.INJEnv env, system.Type staticType) {
        TracertEntry.staticType = staticType;
    }
}

//:ns=WelriRix
//:c=TracertEntry:system.Object
//:ctor=.ctor:()V
//:m=getHopID:I
//:m=setHopID::(I)V
//:m=getAddress:LSystem.String;
//:m=setAddress::(LSystem.String;)V
//:m=getHostname:LSystem.String;
//:m=setHostname::(LSystem.String;)V
//:m=getRepliedHostname:LSystem.String;
//:m=setRepliedHostname::(LSystem.String;)V
//:m=getReplyTime:J
//:m=setReplyTime::(J)V
//:m=getReplyStatus:LSystem.Net.NetworkInformation.IPStatus;
//:m=setReplyStatus::(LSystem.Net.NetworkInformation.IPStatus;)V
//:endns
