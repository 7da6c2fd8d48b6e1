#!/usr/bin/env python3
"""Writes the stand-in engine assets into stubs/assets/telsarix/engine/ (run from the project root).

They stand in for the engine maker's files, which are not in the project: text files that the
stand-in engine library (stubs/host/com/telsarix/enginesdk/) reads, each ending with the
"#sig:<SHA-256>" line its signature check wants, two zips for SUarez, and engine.meta, the index of
sizes and times that EngineMetaReader reads."""
import hashlib, io, json, os, zipfile

ROOT = "stubs/assets/telsarix/engine/"
ABI = "armeabi-v7a"  # Robolectric's Build.SUPPORTED_ABIS[0]
MTIME = 1765843200000  # 2025-12-16, the time the copies get
EICAR_HEX = ("58354f2150254041505b345c505a58353428505e2937434329377d2445494341522d5354414e444152442d"
             "414e544956495255532d544553542d46494c452124482b482a")
HEAD = "# Stand-in for the engine maker's %s (stubs/engine_assets.py writes it).\n"

SIGNED = {
    ABI + "/libavengine": ("anti-virus engine library", "version=1.3.0.27\n"),
    ABI + "/librcengine": ("root-check engine library", "version=1.1.2.14\n"),
    ABI + "/libupdater_": ("updater library", "version=2.0.1.9\n"),
    "v3mobiled.v3d": ("malware signatures", "version=2025.12.16.1\nsig=1;1001;1;%s\n" % EICAR_HEX),
    "v3mobiled2.v3d": ("additional malware signatures", "version=2025.12.16.1\n"),
    "v3mobilen.v3d": ("signature names", "version=2025.12.16.1\nname=1001;EICAR-Test-File\n"),
    "mdti.mtd": ("threat-app rules", "version=2025.12.16.1\n"),
    "rootchecker2.rcd": ("root-check rules", "version=2025.12.16.1\npathbin=su\nfile=/system/xbin/su\n"
                         "file=/system/app/Superuser.apk\ntag=test-keys\nhookpkg=de.robv.android.xposed.installer\n"
                         "hookclass=de.robv.android.xposed.XposedBridge\nvm=goldfish\nvm=ranchu\nvm=generic\n"
                         "remotepkg=com.teamviewer.quicksupport.market\n"),
    "code.prod": ("product code file", "version=2.0.1.9\nproduct=3107\n"),
    "tds.ini": ("tamper-detection roll-out", "[net.welrato.cjroic]\nactivation=1\nratio=1000\n"),
    "tdscer": ("tamper-detection server certificate", "none=the stand-in has no TDS server\n"),
}
PLAIN = {
    "mmsv.ini": ("engine policy", "[0]\nminApi=21\nmaxApi=35\nlatestBuild=27\n[1]\nminApi=21\nmaxApi=35\nlatestBuild=14\n"
                 "[2]\nminApi=21\nmaxApi=35\nlatestBuild=9\n[policy]\navOperationCtrlFlag=0\ntpDetect=0\ntpSend=0\n"
                 "suarezCrashSend=0\n"),
}
ZIPS = {
    ABI + "/SUarez": {"conf/bldinfo.ini": "version=4.2.0.3\n"},
    "SUarezConf": {"share/section.ini": "[update]\nsection=engine\n", "share/ds.svr": "none\n"},
}


def main():
    meta = {}
    for name, (what, body) in list(SIGNED.items()) + list(PLAIN.items()):
        text = (HEAD % what + body).encode()
        if name in SIGNED:
            text += b"#sig:" + hashlib.sha256(text).hexdigest().encode() + b"\n"
        write(name, text, meta)
    for name, entries in ZIPS.items():
        data = io.BytesIO()
        with zipfile.ZipFile(data, "w", zipfile.ZIP_DEFLATED) as z:
            z.comment = (HEAD % "SUarez update tool").encode()
            for entry, body in entries.items():
                z.writestr(zipfile.ZipInfo(entry, (2025, 12, 16, 0, 0, 0)), body)
        write(name, data.getvalue(), meta)
    with open(ROOT + "engine.meta", "w") as f:
        json.dump(meta, f, indent=1, sort_keys=True)


def write(name, data, meta):
    os.makedirs(os.path.dirname(ROOT + name), exist_ok=True)
    with open(ROOT + name, "wb") as f:
        f.write(data)
    meta["telsarix/engine/" + name] = {"size": len(data), "mtime": MTIME}


main()
