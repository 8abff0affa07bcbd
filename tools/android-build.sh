#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpacking androidx AARs and running Debian's aapt.
# Called from pom.xml with the project's base directory as the working directory.
set -euo pipefail
case "$1" in
  unpack)
    # Each target/aar/X.aar -> target/aar/X/; library classes into target/classes,
    # Robolectric's own AARs (test scope) into target/test-classes.
    mkdir -p target/classes target/test-classes
    for aar in target/aar/*.aar; do
      name=$(basename "$aar" .aar)
      rm -rf "target/aar/$name" && mkdir -p "target/aar/$name"
      unzip -qo "$aar" -d "target/aar/$name"
      [ -f "target/aar/$name/classes.jar" ] || continue
      case "$name" in
        monitor|espresso-idling-resource) out=target/test-classes ;;
        *) out=target/classes ;;
      esac
      unzip -qo "target/aar/$name/classes.jar" '*.class' -d "$out"
    done
    ;;
  aapt)
    mkdir -p target/generated-sources/r target/generated-resources
    res=(-S src/main/res)
    for lib in appcompat appcompat-resources constraintlayout recyclerview core annotation-experimental; do
      [ -d "target/aar/$lib/res" ] && res+=(-S "target/aar/$lib/res")
    done
    aapt package -f -m --auto-add-overlay --no-version-vectors \
      -M src/main/AndroidManifest.xml \
      -I /usr/share/android-framework-res/framework-res.apk \
      "${res[@]}" \
      --custom-package it.norbero.callforwarding_app \
      --extra-packages it.norbero.callforwarding_sdk:androidx.appcompat:androidx.appcompat.resources:androidx.constraintlayout.widget:androidx.core \
      -J target/generated-sources/r -F target/generated-resources/resources.ap_
    ;;
esac
