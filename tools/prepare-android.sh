#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of the unpacked AARs on the class paths
# and runs aapt over src/main/res and each AAR's res, making R and target/resources.ap_.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res_args=(); packages=()
for a in $t/aars/*.aar; do
  name=$(basename "$a" .aar); d=$t/aars/$name
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  out=$t/classes
  case "$name" in androidx.test*) out=$t/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qqo "$j" -d "$out" -x 'META-INF/*' || [ $? = 11 ] # 11: an empty jar
  done
  # AndroidX resources clash with the support library's: only the support-side res goes to aapt,
  # except androidx.core's ids, which its ViewCompat (used by flexbox) reads from androidx.core.R
  case "$name" in
    androidx.core.core)
      mkdir -p $t/androidx-core-ids/values
      { echo '<resources>'; grep 'type="id"' "$d/res/values/values.xml"; echo '</resources>'; } > $t/androidx-core-ids/values/ids.xml
      res_args+=(-S $t/androidx-core-ids); packages+=(androidx.core); continue ;;
    androidx.*) continue ;;
  esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$extra"
