#!/usr/bin/env python3
"""Android resource step of the Maven build (pom.xml runs it in process-resources).

Unpacks the AARs that maven-dependency-plugin listed, patches the library res that Debian's aapt v1
can't read, runs aapt once for the project and every library (R.java for each package, and the
resource table Robolectric loads), compiles the R classes into target/classes, and writes the AAR
jar lists the Kotlin compiler and surefire use.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = sys.argv[1]
target = os.path.join(base, "target")
aars = os.path.join(target, "aars")
framework = "/usr/share/android-framework-res/framework-res.apk"


def listed(name):
    text = open(os.path.join(aars, name)).read().strip()
    return [p for p in text.split(os.pathsep) if p.endswith(".aar")]


def unpack(aar):
    out = os.path.join(aars, os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        zipfile.ZipFile(aar).extractall(out)
    return out


def jars(folder):
    found = [os.path.join(folder, "classes.jar")] if os.path.isfile(os.path.join(folder, "classes.jar")) else []
    return found + sorted(glob.glob(os.path.join(folder, "libs", "*.jar")))


def patch(res):
    """Rewrites what aapt v1 rejects, and declares the ids a res dir uses before it defines them."""
    used, declared = set(), set()
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
        new = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", new)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)
        used.update(re.findall(r'@\+?id/([A-Za-z0-9_.]+)', new))
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            declared.update(re.findall(r'<item[^>]*type="id"[^>]*name="([^"]+)"', new))
            declared.update(re.findall(r'<item[^>]*name="([^"]+)"[^>]*type="id"', new))
    missing = sorted(i for i in used - declared if "." not in i)
    if missing and not os.path.exists(os.path.join(res, "values", "aapt_ids.xml")):
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "aapt_ids.xml"), "w") as f:
            f.write("<resources>\n" + "".join('    <item type="id" name="%s"/>\n' % i for i in missing) + "</resources>\n")


def package_of(folder):
    manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


main = [unpack(a) for a in listed("main.txt")]
test = [unpack(a) for a in listed("test.txt")]
res_dirs, packages = [], []
for folder in main:
    res = os.path.join(folder, "res")
    if os.path.isdir(res) and os.listdir(res):
        patch(res)
        res_dirs.append(res)
        packages.append(package_of(folder))

gen = os.path.join(target, "generated-sources", "aapt")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs(os.path.join(target, "android"), exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
       "--min-sdk-version", "21", "--target-sdk-version", "34",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", framework,
       "-S", os.path.join(base, "src/main/res"), "-A", os.path.join(base, "src/main/assets")]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-J", gen, "-F", os.path.join(target, "android", "resources.ap_"),
        "--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

classes = os.path.join(target, "classes")
os.makedirs(classes, exist_ok=True)
sources = glob.glob(os.path.join(gen, "**", "R.java"), recursive=True)
subprocess.run(["javac", "-nowarn", "-Xlint:-options", "-encoding", "UTF-8", "-source", "8", "-target", "8", "-d", classes] + sources,
               check=True)

main_jars = [j for f in main for j in jars(f)]
all_jars = main_jars + [j for f in test if f not in main for j in jars(f)]
open(os.path.join(aars, "main.cp"), "w").write(os.pathsep.join(main_jars))
open(os.path.join(aars, "test.cp"), "w").write(os.pathsep.join(all_jars))
open(os.path.join(aars, "test.list"), "w").write(",".join(all_jars))
os.makedirs(os.path.join(target, "tmp"), exist_ok=True)
open(os.path.join(aars, "stamp"), "w").close()
