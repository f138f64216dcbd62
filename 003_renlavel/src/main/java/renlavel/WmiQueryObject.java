/*
 * Java proxy for a .NET class, bridged through jni4net, that runs WMI queries. Each public
 * constructor hands the base a null environment and zero handle, then calls a native static method
 * that builds the CLR object and binds it to this proxy. Queries are native calls into that CLR
 * object. InitJNI stores the CLR type in a static field that typeof returns.
 */
package renlavel;

import net.sf.jni4net.attributes.ClrConstructor;
import net.sf.jni4net.attributes.ClrMethod;
import net.sf.jni4net.attributes.ClrType;
import net.sf.jni4net.inj.IClrProxy;
import net.sf.jni4net.inj.INJEnv;

import system.Type;

@ClrType
public class WmiQueryObject extends system.Object {

    /**
     * Null until InitJNI has run, so typeof returns null before then.
     */
    private static Type staticType;

    /**
     * Wraps an existing CLR object from its environment and handle instead of creating a new one.
     */
    protected WmiQueryObject(INJEnv ___env, long ___handle) {
        super(___env, ___handle);
    }

    @ClrConstructor("()V")
    public WmiQueryObject() { super((INJEnv)null, 0); __ctorWmiQueryObject0(this); }

    @ClrMethod("()V")
    private native static void __ctorWmiQueryObject0(IClrProxy thiz);

    @ClrConstructor("(LSystem/String;LSystem/String;LSystem/String;LSystem/String;)V")
    public WmiQueryObject(String host, String username, String password, String namespace) { super((INJEnv)null, 0); __ctorWmiQueryObject1(this, host, username, password, namespace); }

    @ClrMethod("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V")
    private native static void __ctorWmiQueryObject1(IClrProxy thiz, String host, String username, String password, String namespace);

    /**
     * Same as the four-argument form, plus a timeout in seconds passed through unchanged.
     */
    @ClrConstructor("(LSystem/String;LSystem/String;LSystem/String;LSystem/String;I)V")
    public WmiQueryObject(String host, String username, String password, String namespace, int timeout_sec) { super((INJEnv)null, 0); __ctorWmiQueryObject2(this, host, username, password, namespace, timeout_sec); }

    @ClrMethod("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V")
    private native static void __ctorWmiQueryObject2(IClrProxy thiz, String host, String username, String password, String namespace, int timeout_sec);

    @ClrMethod("(LSystem/String;)LSystem/String;")
    public native String RunQuery(String Query);

    /**
     * Namespace, timeout in seconds and retry count are given per call; the CLR string result
     * comes back as a Java String.
     */
    @ClrMethod("(LSystem/String;LSystem/String;II)LSystem/String;")
    public native String Run(String _namespace, String query, int timeout_sec, int nretries);

    public static Type typeof() {
        return staticType;
    }

    private static void InitJNI(INJEnv env, Type jvmStaticType) {
        staticType = jvmStaticType;
        
    }
}
