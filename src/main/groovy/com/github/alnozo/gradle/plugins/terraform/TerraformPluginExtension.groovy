/*
 * Plain Groovy bean of string settings; each property gets generated accessors and stays null
 * unless set.
 */
package com.github.alnozo.gradle.plugins.terraform

class TerraformPluginExtension {
    String workingDir
    String repositoryModuleUrl
    String repositoryModuleVersion
    String varFileName
    String mainTemplateName
    String projectName
    String environment
    String awsDefaultRegion
    String scriptsDir
    String pluginWorkingDir
}
