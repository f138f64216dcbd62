The log tamper check has finished.<br/>
Location: ##LOCATION##<br/>
Checked at: ##CHECK_DATE##<br/>
Result: ##RESULT##
