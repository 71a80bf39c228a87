/*
 * Holds the kdrift build-script settings as lazy Gradle properties, most with conventions, which
 * KDriftPlugin forwards into its tasks so values are read when the tasks need them. The result
 * callback is a plain field rather than a property, so it is copied once rather than tracked.
 */
package io.github.velrerel.kdrift

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

abstract class KDriftExtension @Inject constructor(objects: ObjectFactory) {
  val failOnIncompatible: Property<Boolean> =
    objects.property(Boolean::class.java).convention(false)

  val majorVersionGapThreshold: Property<Int> =
    objects.property(Int::class.java).convention(1)

  /**
   * No convention, so this stays absent unless the build script sets it.
   */
  val minorVersionGapThreshold: Property<Int> =
    objects.property(Int::class.java)

  val ignoredDependencies: ListProperty<String> =
    objects.listProperty(String::class.java).convention(emptyList())

  val configurations: ListProperty<String> =
    objects.listProperty(String::class.java).convention(emptyList())

  /**
   * No convention; when absent the plugin detects the version from the Kotlin extension, the
   * Kotlin plugin or a project property.
   */
  val projectKotlinVersion: Property<String> =
    objects.property(String::class.java)

  val baselineFile: RegularFileProperty =
    objects.fileProperty()

  val suppressionsFile: RegularFileProperty =
    objects.fileProperty()

  val policyMode: Property<String> =
    objects.property(String::class.java).convention("ADVISORY")

  internal var resultCallback: Action<KDriftResult>? = null
    private set

  /**
   * Call this before kdriftCheck is configured, because the plugin copies the field into the task
   * at that moment and later calls do not reach it.
   */
  fun onResult(callback: Action<KDriftResult>) {
    resultCallback = callback
  }
}
