#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for, run at generate-sources.

Unpacks the AARs that the dependency plugin copied to target/aar (their classes into
target/classes, androidx.test's from target/test-aar into target/test-classes), merges their
manifests into the app's, links all resources with Debian's aapt, writes an R class for each
library package (its own names, the merged ids) and the test_config.properties that Robolectric
reads to find the manifest, assets and resource apk.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID = 'http://schemas.android.com/apk/res/android'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
NAME = '{%s}name' % ANDROID

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, 'target')
unpacked = os.path.join(target, 'aar-unpacked')
gen = os.path.join(target, 'generated-sources', 'r')
assets = os.path.join(target, 'assets')
symbols = os.path.join(target, 'aapt')
for folder in (unpacked, gen, assets, symbols):
    shutil.rmtree(folder, ignore_errors=True)
    os.makedirs(folder)


def extract_classes(aar_dir, classes):
    jars = [os.path.join(aar_dir, 'classes.jar')] + glob.glob(os.path.join(aar_dir, 'libs', '*.jar'))
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])


def unpack(folder, prefix, classes):
    """Unpacks each AAR in target/<folder>, its classes into target/<classes>; returns their folders."""
    unpacked_dirs = []
    for aar in sorted(glob.glob(os.path.join(target, folder, '*.aar'))):
        aar_dir = os.path.join(unpacked, prefix + os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(aar_dir)
        extract_classes(aar_dir, os.path.join(target, classes))
        unpacked_dirs.append(aar_dir)
    return unpacked_dirs


libraries = unpack('aar', '', 'classes')
unpack('test-aar', 'test-', 'test-classes')

# Manifest: the app's, with each library's permissions and application entries added.
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', 'http://schemas.android.com/tools')
manifest = ET.parse(os.path.join(base, 'src', 'main', 'AndroidManifest.xml')).getroot()
package = manifest.get('package')
application = manifest.find('application')
for lib in libraries:
    text = open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8').read()
    lib_manifest = ET.fromstring(text.replace('${applicationId}', package))
    have = {e.get(NAME) for e in manifest.findall('uses-permission')}
    for permission in lib_manifest.findall('uses-permission'):
        if permission.get(NAME) not in have:
            manifest.insert(0, permission)
    lib_application = lib_manifest.find('application')
    if lib_application is not None:
        have = {(e.tag, e.get(NAME)) for e in application}
        for entry in lib_application:
            if (entry.tag, entry.get(NAME)) not in have:
                application.append(entry)
merged_manifest = os.path.join(target, 'AndroidManifest.xml')
ET.ElementTree(manifest).write(merged_manifest, encoding='utf-8', xml_declaration=True)

# Assets: the app's and the libraries'.
for source in [os.path.join(base, 'src', 'main', 'assets')] + [os.path.join(l, 'assets') for l in libraries]:
    if os.path.isdir(source):
        shutil.copytree(source, assets, dirs_exist_ok=True)

command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', merged_manifest,
           '-S', os.path.join(base, 'src', 'main', 'res')]
for lib in libraries:
    if os.path.isdir(os.path.join(lib, 'res')):
        command += ['-S', os.path.join(lib, 'res')]
command += ['-A', assets, '-I', FRAMEWORK, '-J', gen, '--output-text-symbols', symbols,
            '-F', os.path.join(target, 'resources.ap_')]
subprocess.run(command, check=True)

# An R class for each library package, holding the names of the library's own R.txt.
ids = {}
for line in open(os.path.join(symbols, 'R.txt'), encoding='utf-8'):
    kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
    ids[(rtype, name)] = (kind, value)
names_by_package = {}
for lib in libraries:
    r_txt = os.path.join(lib, 'R.txt')
    lib_package = ET.parse(os.path.join(lib, 'AndroidManifest.xml')).getroot().get('package')
    if lib_package == package or not os.path.exists(r_txt):
        continue
    names = names_by_package.setdefault(lib_package, set())
    for line in open(r_txt, encoding='utf-8'):
        parts = line.split(' ', 3)
        if len(parts) == 4 and (parts[1], parts[2]) in ids:
            names.add((parts[1], parts[2]))
for lib_package, names in names_by_package.items():
    folder = os.path.join(gen, *lib_package.split('.'))
    os.makedirs(folder, exist_ok=True)
    lines = ['package %s;' % lib_package, '', 'public final class R {']
    for rtype in sorted({t for t, _ in names}):
        lines.append('    public static final class %s {' % rtype)
        for t, name in sorted(names):
            if t == rtype:
                kind, value = ids[(t, name)]
                value = re.sub(r'^\{\s*\}$', '{}', value)
                lines.append('        public static final %s %s = %s;' % (kind, name, value))
        lines.append('    }')
    lines.append('}')
    with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as out:
        out.write('\n'.join(lines) + '\n')

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as out:
    out.write('android_merged_manifest=%s\n' % merged_manifest)
    out.write('android_merged_assets=%s\n' % assets)
    out.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
    out.write('android_custom_package=%s\n' % package)
