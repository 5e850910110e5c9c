#!/usr/bin/env bash
# Kotlin step of the Maven build: runs kotlinc 1.9.24 in its own JVM over src/main/java (Kotlin
# beside Java), stubs/java and the generated R classes. The AAR classes go on its class path as
# the AARs' own jars: from the exploded folder it resolves no nested classes of theirs. No null
# assertions on parameters and Java results, as in the shipped app, whose Java side hands null
# responses (a timeout) to callbacks that Kotlin declares non-null.
# Usage: kotlinc.sh BUILD_DIR JAR_CLASSPATH
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
build=$1
jars=$(find "$build/aar" -path '*/classes.jar' -o -path '*/libs/*.jar' | sort | paste -sd: -)
exec java -Xmx3g -cp "$build/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 17 -Xjvm-default=all-compatibility -nowarn \
  -Xnullability-annotations=@android.annotation:warn -Xno-param-assertions -Xno-call-assertions \
  -module-name alvafen-app -d "$build/classes" -cp "$jars:$2" \
  "$root/src/main/java" "$root/stubs/java" "$build/generated-sources/r"
