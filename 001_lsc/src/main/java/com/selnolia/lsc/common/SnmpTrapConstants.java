/*
 * Trap-related codes: a collect name, capture-option strings, integer codes for SNMPv3
 * authentication and privacy protocols, SNMPv1 generic trap numbers and matching SNMPv2
 * notification OIDs. The protocol and trap codes are plain ints, so a value only has meaning
 * together with the set it belongs to.
 */
package com.selnolia.lsc.common;

import org.snmp4j.smi.OID;

public class SnmpTrapConstants {
	public static final String COLLECT_NAME_TRAP			= "trap";
	
	//trap m_capture_option
    public static final String OPT_TYPE_ANY = "0";
    public static final String OPT_TYPE_ALL = "1";
  
    //SNMPv3 authentication and privacy protocols
	public final static int			  	  AuthMD5											= 0;
	public final static int 		  	  AuthSHA											= 1;
	public final static int 		  	  AuthSHA224									    = 2;
	public final static int 		  	  AuthSHA256									    = 3;
	public final static int 		  	  AuthSHA384									    = 4;
    public final static int 		      AuthSHA512										= 5;
    public final static int 		   	  PrivDES											= 0;
    public final static int 		   	  PrivAES128									    = 1;
    public final static int 		      PrivAES192									    = 2;
    public final static int 		      PrivAES192With3DESKeyExtension				= 3;
    public final static int 		      PrivAES256									    = 4;
    public final static int 		      PrivAES256With3DESKeyExtension				= 5;
    public final static int 		      Priv3DES											= 6;
    
    //trap generic specification
    public final static int 		      COLD_START										= 0;
    public final static int 		      WARM_START										= 1;
    public final static int 		      LINK_DOWN											= 2;
    public final static int 		      LINK_UP											= 3;
    public final static int 		      AUTHENTICATION_FAILURE							= 4;
    public final static int 		      EGP_NEIGHBOR_LOSS									= 5;
    public final static int 		      ENTERPRISE_SPECIFIC								= 6;							

    /**
     * Each OID's last arc is the generic number above plus one, e.g. LINK_DOWN 2 pairs with
     * ...5.3. Adding one to a v1 generic value selects its OID here.
     */
    public final static OID 			  COLD_START_OID									= new OID("1.3.6.1.6.3.1.1.5.1");
    public final static OID 			  WARM_START_OID									= new OID("1.3.6.1.6.3.1.1.5.2");
    public final static OID 			  LINK_DOWN_OID										= new OID("1.3.6.1.6.3.1.1.5.3");
    public final static OID 			  LINK_UP_OID										= new OID("1.3.6.1.6.3.1.1.5.4");
    public final static OID 			  AUTHENTICATION_FAILURE_OID						= new OID("1.3.6.1.6.3.1.1.5.5");
    public final static OID 			  EGP_NEIGHBOR_LOSS_OID								= new OID("1.3.6.1.6.3.1.1.5.6");
    public final static OID 			  ENTERPRISE_SPECIFIC_OID							= new OID("1.3.6.1.6.3.1.1.5.7");

}
