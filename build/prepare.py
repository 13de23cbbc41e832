#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources).

Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
target/classes (test-only AARs to target/test-classes), their res/ is compiled with the app's by
one aapt call that also writes R. Then it points Robolectric at the compiled resources and makes
the key store of the game-server stand-in's TLS listener.
"""
import os, re, subprocess, sys, zipfile

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
unpacked = os.path.join(target, "aars", "unpacked")


def unpack(aar, classes_dir):
    name = os.path.splitext(os.path.basename(aar))[0]
    out = os.path.join(unpacked, name)
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, "classes.jar")]
    libs = os.path.join(out, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if n.endswith(".class")])
    manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
    return out, re.search(r'package="([^"]+)"', manifest).group(1)


def aars(kind):
    folder = os.path.join(target, "aars", kind)
    return sorted(f for f in os.listdir(folder) if f.endswith(".aar")) if os.path.isdir(folder) else []


main = aars("main")
res, packages = [], []
for aar in main:
    out, package = unpack(os.path.join(target, "aars", "main", aar), os.path.join(target, "classes"))
    packages.append(package)
    if os.path.isdir(os.path.join(out, "res")):
        res += ["-S", os.path.join(out, "res")]
for aar in aars("test"):
    if aar not in main:
        unpack(os.path.join(target, "aars", "test", aar), os.path.join(target, "test-classes"))

gen = os.path.join(target, "generated-sources", "r")
os.makedirs(gen, exist_ok=True)
apk = os.path.join(target, "app.ap_")
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--extra-packages", ":".join(packages),
                "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"),
                "-S", os.path.join(base, "src", "main", "res")] + res +
               ["-A", os.path.join(base, "src", "main", "assets"),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen, "-F", apk], check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=" + apk + "\n")

keystore = os.path.join(target, "stub-tls.jks")
if not os.path.exists(keystore):
    subprocess.run(["keytool", "-genkeypair", "-keystore", keystore, "-storepass", "stubtls",
                    "-keypass", "stubtls", "-alias", "stub", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=api.deckapp.example", "-ext", "SAN=dns:api.deckapp.example"],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
