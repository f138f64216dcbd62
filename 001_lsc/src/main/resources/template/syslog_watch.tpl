No syslog message has been received for more than ##WATCH_INTERVAL## minutes.<br/>
Device: ##DEVICE_NAME##<br/>
Collection: ##COLLECT_NAME##
