#!/usr/bin/env bash
# Stand-in for a LAN PLC (a device these machines lack): as root, makes a network namespace of
# its own with a veth pair (this machine's end 10.77.0.1/24, the PLC's 10.77.0.2/24), runs the
# device program lan-plc-device.py in it (UDP discovery replies on 5020, TCP echo on 502), runs
# the command it is given, and removes the namespace afterwards, whatever the command's result.
# The command sees LAN_PLC_HOST and LAN_PLC_BROADCAST; all traffic stays on this machine.
#   stubs/lan-plc.sh mvn test
set -u
if [ "$#" -eq 0 ]; then
  echo "usage: stubs/lan-plc.sh COMMAND [ARGS...]" >&2
  exit 2
fi
if [ "$(id -u)" -ne 0 ]; then
  echo "lan-plc.sh: needs root, to make a network namespace" >&2
  exit 2
fi
here=$(cd "$(dirname "$0")" && pwd)
ns=lanplc-$$
host_if=lp$$h
plc_if=lp$$p

cleanup() {
  [ -n "${device:-}" ] && kill "$device" 2>/dev/null
  ip link del "$host_if" 2>/dev/null
  ip netns del "$ns" 2>/dev/null
}
trap cleanup EXIT
trap 'exit 130' INT TERM

ip netns add "$ns" || exit 1
ip link add "$host_if" type veth peer name "$plc_if" || exit 1
ip link set "$plc_if" netns "$ns"
ip addr add 10.77.0.1/24 brd 10.77.0.255 dev "$host_if"
ip link set "$host_if" up
ip -n "$ns" addr add 10.77.0.2/24 brd 10.77.0.255 dev "$plc_if"
ip -n "$ns" link set "$plc_if" up
ip -n "$ns" link set lo up

ip netns exec "$ns" python3 "$here/lan-plc-device.py" &
device=$!
for _ in $(seq 50); do
  ip netns exec "$ns" ss -ltn 'sport = :502' | grep -q ':502' && break
  sleep 0.1
done

export LAN_PLC_HOST=10.77.0.2 LAN_PLC_BROADCAST=10.77.0.255
"$@"
