The log tamper check found the following anomalies.<br/>
##AGG_TRUNCATED##<br/>
##RECORDS##
