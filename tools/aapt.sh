#!/usr/bin/env bash
# Makes the R classes (target/generated-sources/r) and the resource package target/resources.ap_ with Debian's aapt.
# The given R classes (vng.com.sdk, com.rendario.totalfootball.commonresource, com.norlelor.pponetncnn) are not
# generated: their resources are pinned to their numbers in src/main/res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
# the libraries' res/ (target/aar-res) are unpacked by the AAR script; after a clean it runs again
[[ -d target/aar-res ]] || bash tools/install-aars.sh
out=target/generated-sources/r
rm -rf "$out"; mkdir -p "$out"
args=(-S src/main/res)
for d in target/aar-res/*/; do [[ -d "$d" ]] && args+=(-S "${d%/}"); done
[[ -d src/main/assets ]] && args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out" -F target/resources.ap_ \
  --custom-package com.rendario.totalfootball.sea \
  --extra-packages com.rendario.galabasesdk:com.rendario.galabasesdk.utils:com.rendario.galabasesdk.permission:com.rendario.galabasesdk.quickauthlogin:com.rendario.galarecord:com.norlelor.okhttp:androidx.constraintlayout.widget:com.permissionx.guolindev:androidx.core:androidx.activity:androidx.fragment:androidx.savedstate:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.customview.poolingcontainer
