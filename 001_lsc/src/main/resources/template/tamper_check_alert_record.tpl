<br/>
File: ##FILE_PATH##<br/>
Event: ##EVENT##<br/>
Registered hash: ##HASH_VALUE##<br/>
Current hash: ##CURRENT_HASH_VALUE##<br/>
Detected at: ##DETECT_DATE##<br/>
