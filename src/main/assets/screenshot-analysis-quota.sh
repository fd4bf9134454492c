# Screenshot analysis CPU quota. ScreenshotAnalysisQuota feeds this script to `su -c "sh -s -- ..."`.
#   PID UID FLAG                 moves the analysis worker PID (owned by UID) into a cgroup limited to
#                                10% of one CPU, prints "READY <cgroup>", and holds the limit while PID
#                                lives and FLAG exists; then moves PID back and removes the cgroup.
#   --recover-legacy UID FLAG    frees the processes of UID still held in quota cgroups left behind by
#                                earlier runs, printing one pid per process, and removes those cgroups.
root=/sys/fs/cgroup
prefix=galaxycapture-quota

owned() { [ "$(stat -c %u "/proc/$1" 2>/dev/null)" = "$2" ]; }

if [ "$1" = --recover-legacy ]; then
  for group in "$root/$prefix"-*; do
    [ -d "$group" ] || continue
    for pid in $(cat "$group/cgroup.procs"); do
      owned "$pid" "$2" && echo "$pid" > "$root/cgroup.procs" && echo "$pid"
    done
    rmdir "$group" 2>/dev/null
  done
  exit 0
fi

pid=$1 uid=$2 flag=$3
owned "$pid" "$uid" || exit 1
group=$root/$prefix-$pid
mkdir -p "$group" && echo "10000 100000" > "$group/cpu.max" && echo "$pid" > "$group/cgroup.procs" || {
  rmdir "$group" 2>/dev/null
  exit 1
}
echo "READY $group"
while [ -d "/proc/$pid" ] && [ -e "$flag" ]; do sleep 1; done
[ -d "/proc/$pid" ] && echo "$pid" > "$root/cgroup.procs"
rmdir "$group" 2>/dev/null
exit 0
