#!/usr/bin/env bash
# Puts the AARs' classes on the class paths (Maven leaves them off) and makes R and the resource
# package with Debian's aapt. Run by Maven in generate-sources, from the project root.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar
main=$(tr ':' '\n' < $t/aar-main.txt)
res=() assets=()
for aar in $(tr ':' '\n' < $t/aar-test.txt); do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  out=$t/test-classes
  grep -qxF "$aar" <<< "$main" && out=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $out
  done
  # The support libraries' attributes clash with androidx's: their R classes come from androidx's.
  case "$aar" in */com/android/support/*) continue ;; esac
  [ -d "$dir/res" ] && [ "$out" = $t/classes ] && res+=(-S "$dir/res")
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.recyclerview:com.google.android.material:androidx.coordinatorlayout:androidx.transition:androidx.viewpager2:android.support.mediacompat:android.support.coordinatorlayout:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:com.afollestad.materialdialogs:me.zhanghai.android.materialprogressbar:com.mikepenz.iconics.core:com.wdullaer.materialdatetimepicker:com.shawnlin.numberpicker
