#!/bin/bash
# jetify.sh DIR : rewrites, in place, every AAR/JAR in DIR whose classes reference android/support/*
# to androidx (the real Jetifier, jetifier-processor 1.0.0-beta10 from Maven Central, as AGP's
# android.enableJetifier=true would). Logs the files changed.
set -e; H="$(cd "$(dirname "$0")" && pwd)"; J=$H/jetifier
if [ ! -f $J/Jetify.class ]; then
  (cd $J && mvn -q -B dependency:copy-dependencies -DoutputDirectory=lib >/dev/null && javac -nowarn -cp "$(ls lib/*.jar | tr '\n' ':')" -d . Jetify.java)
fi
JCP=$J:$(ls $J/lib/*.jar | tr '\n' ':')
for f in "$1"/*.aar "$1"/*.jar; do
  [ -f "$f" ] || continue
  case "$(basename $f)" in androidx.*|org.robolectric*|com.android.tools*) continue;; esac
  if [ "${f##*.}" = aar ]; then refs=$(unzip -p "$f" classes.jar 2>/dev/null | (t=$(mktemp); cat > $t; unzip -p $t 2>/dev/null | grep -a -c 'android/support/' ; rm -f $t) || true)
  else refs=$(unzip -p "$f" 2>/dev/null | grep -a -c 'android/support/' || true); fi
  if [ "${refs:-0}" -gt 0 ]; then
    out=$(java -cp $JCP Jetify "$f" "$f.jetified" 2>&1 | grep -v '^WARNING' || true)
    if echo "$out" | grep -q ' 0 lib(s) modified'; then rm -f "$f.jetified"; else mv "$f.jetified" "$f"; echo "JETIFIED $(basename $f): $out"; fi
  fi
done
