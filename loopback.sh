#!/bin/sh
# Runs a command in a network namespace with loopback alone, multicast routed on lo, so that
# nothing the app or the host stand-in sends leaves this machine.
exec unshare -n sh -c 'ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo && exec "$@"' loopback "$@"
