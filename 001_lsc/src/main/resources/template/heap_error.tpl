The syslog receiver ran out of memory (Java heap space).<br/>
Please check the memory settings of LogStare Collector and restart it.
