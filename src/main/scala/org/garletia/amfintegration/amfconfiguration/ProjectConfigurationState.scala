package org.garletia.amfintegration.amfconfiguration

/** mainFile is relative to the folder; validationDependency holds the profiles' uris. */
case class ProjectConfiguration(folder: String, mainFile: Option[String], validationDependency: Set[String])

case class ProjectConfigurationState(config: ProjectConfiguration)

case class ValidationProfile(path: String)

/** The configuration state a parse runs under, with the validation profiles it carries. */
case class ALSConfigurationState(projectState: ProjectConfigurationState) {
  def profiles: Seq[ValidationProfile] = projectState.config.validationDependency.toSeq.map(ValidationProfile)
}
