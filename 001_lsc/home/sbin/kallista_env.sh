#!/bin/sh
# Environment of the LSC server start. The receiver ports below are rewritten by the environment
# settings screen (EnvController) when they change; each is NAME=value on a line of its own.
SYSLOG_UDP=514
SYSLOG_TCP=514
SYSLOG_TLS=6514
TRAP_PORT=162
FTP_PORT=21
export SYSLOG_UDP SYSLOG_TCP SYSLOG_TLS TRAP_PORT FTP_PORT
