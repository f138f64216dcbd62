/*
 * Mirrors a CLR ping-result object for Java callers. It covers hostname, buffer size, sent,
 * received and lost counts, a reply list, min, max, average and total values, packet loss, a
 * success flag and a message, each through a native getter and setter pair. The Java instance
 * keeps only the handle held by its superclass, so every property access crosses the bridge and
 * nothing is cached on the Java side.
 */
package welririx;

/**
 * Java proxy for the CLR class WelriRix.PingEntry. It keeps no fields of its own besides
 * staticType, so every property lives on the CLR object and is reached only through native calls.
 */
@net.sf.jni4net.attributes.ClrType
public class PingEntry extends system.Object {
    
    /**
     * Wraps a CLR object that already exists, identified by the given environment and handle; no
     * new CLR object is created here.
     */
    protected PingEntry(net.sf.jni4net.inj.INJEnv __env, long __handle) {
        super(__env, __handle);
    }
    
    @net.sf.jni4net.attributes.ClrConstructor("()V")
    public PingEntry() {
        // No CLR object exists yet, so the superclass gets a null environment and a zero handle.
        // Java requires this super call first, and the native call on the next line then creates
        // the CLR object and binds it to this proxy.
        super(((net.sf.jni4net.inj.INJEnv)(null)), ((long)(0)));
        __ctorPingEntry0(this);
    }
    
    @net.sf.jni4net.attributes.ClrMethod("()V")
    private native static void __ctorPingEntry0(net.sf.jni4net.inj.IClrProxy thiz);
    
    /**
     * Stays null until the bridge calls InitJNI, so typeof returns null before then.
     */
    private static system.Type staticType;
    
    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getHostname();
    
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setHostname(java.lang.String value);
    
    @net.sf.jni4net.attributes.ClrMethod("()I")
    public native int getBufferSize();
    
    @net.sf.jni4net.attributes.ClrMethod("(I)V")
    public native void setBufferSize(int value);
    
    @net.sf.jni4net.attributes.ClrMethod("()I")
    public native int getSentCount();
    
    @net.sf.jni4net.attributes.ClrMethod("(I)V")
    public native void setSentCount(int value);
    
    @net.sf.jni4net.attributes.ClrMethod("()I")
    public native int getRecvCount();
    
    @net.sf.jni4net.attributes.ClrMethod("(I)V")
    public native void setRecvCount(int value);
    
    @net.sf.jni4net.attributes.ClrMethod("()I")
    public native int getLostCount();
    
    @net.sf.jni4net.attributes.ClrMethod("(I)V")
    public native void setLostCount(int value);
    
    /**
     * The CLR property is a generic List, which this binding exposes only as an untyped
     * system.Object, so Java code must hand a matching CLR list back to setReplyList.
     */
    @net.sf.jni4net.attributes.ClrMethod("()[[LSystem/Collections/Generic/List`1;")
    public native system.Object getReplyList();
    
    @net.sf.jni4net.attributes.ClrMethod("([[LSystem/Collections/Generic/List`1;)V")
    public native void setReplyList(system.Object value);
    
    @net.sf.jni4net.attributes.ClrMethod("()J")
    public native long getMin();
    
    @net.sf.jni4net.attributes.ClrMethod("(J)V")
    public native void setMin(long value);
    
    @net.sf.jni4net.attributes.ClrMethod("()J")
    public native long getMax();
    
    @net.sf.jni4net.attributes.ClrMethod("(J)V")
    public native void setMax(long value);
    
    @net.sf.jni4net.attributes.ClrMethod("()J")
    public native long getAvg();
    
    @net.sf.jni4net.attributes.ClrMethod("(J)V")
    public native void setAvg(long value);
    
    @net.sf.jni4net.attributes.ClrMethod("()J")
    public native long getTotal();
    
    @net.sf.jni4net.attributes.ClrMethod("(J)V")
    public native void setTotal(long value);
    
    @net.sf.jni4net.attributes.ClrMethod("()I")
    public native int getPacketLoss();
    
    @net.sf.jni4net.attributes.ClrMethod("(I)V")
    public native void setPacketLoss(int value);
    
    @net.sf.jni4net.attributes.ClrMethod("()Z")
    public native boolean getSuccessFlg();
    
    @net.sf.jni4net.attributes.ClrMethod("(Z)V")
    public native void setSuccessFlg(boolean value);
    
    @net.sf.jni4net.attributes.ClrMethod("()LSystem/String;")
    public native java.lang.String getMessage();
    
    @net.sf.jni4net.attributes.ClrMethod("(LSystem/String;)V")
    public native void setMessage(java.lang.String value);
    
    /**
     * Returns the CLR type passed to InitJNI, not a Java Class.
     */
    public static system.Type typeof() {
        return staticType;
    }
    
    /**
     * Called by the bridge, not by application code; the parameter shadows the field, so the class
     * name is needed to assign the static field.
     */
    private static void InitJNI(net.sf.jni4net.inj.INJEnv env, system.Type staticType) {
        PingEntry.staticType = staticType;
    }
}

//:ns=WelriRix
//:c=PingEntry:system.Object
//:ctor=.ctor:()V
//:m=getHostname:LSystem.String;
//:m=setHostname::(LSystem.String;)V
//:m=getBufferSize:I
//:m=setBufferSize::(I)V
//:m=getSentCount:I
//:m=setSentCount::(I)V
//:m=getRecvCount:I
//:m=setRecvCount::(I)V
//:m=getLostCount:I
//:m=setLostCount::(I)V
//:m=getReplyList:[[LSystem.Collections.Generic.List`1;
//:m=setReplyList::([[LSystem.Collections.Generic.List`1;)V
//:m=getMin:J
//:m=setMin::(J)V
//:m=getMax:J
//:m=setMax::(J)V
//:m=getAvg:J
//:m=setAvg::(J)V
//:m=getTotal:J
//:m=setTotal::(J)V
//:m=getPacketLoss:I
//:m=setPacketLoss::(I)V
//:m=getSuccessFlg:Z
//:m=setSuccessFlg::(Z)V
//:m=getMessage:LSystem.String;
//:m=setMessage::(LSystem.String;)V
//:endns
