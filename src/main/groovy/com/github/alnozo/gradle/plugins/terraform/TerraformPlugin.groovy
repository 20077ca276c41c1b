/*
 * Registers a `terraform` extension and a family of Exec tasks that run the Terraform CLI and
 * helper shell scripts against a configured working directory. Every task is created in an
 * `afterEvaluate` hook, so it reads extension values only after the build script has set them.
 * `terraformGet` first formats the directory and renders `main.tf` from a template, and the plan,
 * apply and refresh tasks all depend on it. `terraformApply` and `terraformRefresh` run the
 * Terraform command first and then a shell script from `scriptsDir`, logging the script's output.
 */
package com.github.alnozo.gradle.plugins.terraform

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Exec

class TerraformPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        // Must come before the task registrations, because every task closure reads
        // `project.terraform`.
        project.extensions.create("terraform", TerraformPluginExtension)
        addTerraformWaitForAwsApplicationReadyToProject(project)
        addTerraformFeedModuleSourceToProject(project)
        addTerraformFormatToProject(project)
        addTerraformGetToProject(project)
        addTerraformPlanToProject(project)
        addTerraformApplyCommandToProject(project)
        addTerraformApplyToProject(project)
        addTerraformRefreshCommandToProject(project)
        addTerraformRefreshToProject(project)
        addTerraformDestroyToProject(project)
        addPrintPropsToProject(project)
    }

    private void addPrintPropsToProject(Project project) {
        project.afterEvaluate {

            // The outer `println` calls run when the task is configured, during `afterEvaluate`,
            // while the `doLast` ones run only when the task executes.
            project.tasks.create(name: 'printProps') {
                println(project.terraform.workingDir)
                println("${project.terraform.workingDir}")
                doLast {
                    println(project.terraform.workingDir)
                    println("${project.terraform.workingDir}")
                }
            }

            // The script name is appended straight onto `scriptsDir`, so that directory value must
            // end with a path separator.
            URL resource = getClass().getResource("${project.terraform.scriptsDir}diff_tf_state.sh")
            println(resource)
        }
    }

    private void addTerraformWaitForAwsApplicationReadyToProject(Project project) {
        project.afterEvaluate {
            project.tasks.create(name: 'terraformWaitForAwsApplicationReady', type: Exec) {
                workingDir "${project.terraform.pluginWorkingDir}"
                // The second argument joins project name and environment with a dash, e.g. `shop`
                // and `dev` give `shop-dev`; `scriptsDir` is passed as well.
                commandLine 'sh', "${project.terraform.scriptsDir}wait_for_application_deployed.sh", "${project.terraform.projectName}-${project.terraform.environment}", "${project.terraform.scriptsDir}"
                // Output is captured in memory rather than printed, and appears only through the
                // info-level log in `doLast`, i.e. with `--info`.
                standardOutput = new ByteArrayOutputStream()

                doLast {
                    logger.info(standardOutput.toString())
                }
            }
        }
    }

    private void addTerraformFeedModuleSourceToProject(Project project) {
        project.afterEvaluate {
            project.tasks.create(name: 'terraformFeedModuleSource', type: Exec) {
                workingDir "${project.terraform.workingDir}"
                // Uses `;` as the `s` command delimiter, so the module URL and version must not
                // contain `;`. The rendered template goes to stdout, which is captured below.
                commandLine 'sed', '-e', "s;{TERRAFORM_REPOSITORY_MODULE_URL};${project.terraform.repositoryModuleUrl};", '-e', "s;{TERRAFORM_REPOSITORY_MODULE_VERSION};${project.terraform.repositoryModuleVersion};", "${project.terraform.mainTemplateName}"
                standardOutput = new ByteArrayOutputStream()

                doLast {
                    // `workingDir` is concatenated without a separator, e.g. `infra/` gives
                    // `infra/main.tf`. Any existing `main.tf` is overwritten with the captured
                    // `sed` output.
                    def filename = "${project.terraform.workingDir}main.tf"
                    def file = project.file(filename)
                    file.text = standardOutput.toString()
                }
            }
        }
    }

    private void addTerraformFormatToProject(Project project) {
        project.afterEvaluate {
            project.tasks.create(name: 'terraformFormat', type: Exec) {
                workingDir "${project.terraform.workingDir}"
                commandLine 'terraform', 'fmt'
            }
        }
    }

    private void addTerraformGetToProject(Project project) {
        project.afterEvaluate {
            // Both dependencies run before `terraform get`, but their order relative to each other
            // is not fixed by `dependsOn`.
            project.tasks.create(name: 'terraformGet', dependsOn: ['terraformFormat', 'terraformFeedModuleSource'], type: Exec) {
                workingDir "${project.terraform.workingDir}"
                commandLine 'terraform', 'get'
            }
        }
    }

    private void addTerraformPlanToProject(Project project) {
        project.afterEvaluate {
            project.tasks.create(name: 'terraformPlan', dependsOn: ['terraformGet'], type: Exec) {
                workingDir "${project.terraform.workingDir}"
                // Plan, apply, refresh and destroy pass the region through the environment rather
                // than as a Terraform variable.
                environment 'AWS_DEFAULT_REGION', "${project.terraform.awsDefaultRegion}"
                commandLine 'terraform', 'plan', "-var-file=${project.terraform.varFileName}"
            }
        }
    }

    private void addTerraformApplyCommandToProject(Project project) {
        project.afterEvaluate {
            project.tasks.create(name: 'terraformApplyCommand', dependsOn: ['terraformGet'], type: Exec) {
                workingDir "${project.terraform.workingDir}"
                environment 'AWS_DEFAULT_REGION', "${project.terraform.awsDefaultRegion}"
                commandLine 'terraform', 'apply', "-var-file=${project.terraform.varFileName}"
            }
        }
    }

    private void addTerraformApplyToProject(Project project) {
        project.afterEvaluate {
            // Runs the push script only after the modules are fetched and `terraform apply` has
            // finished.
            project.tasks.create(name: 'terraformApply', dependsOn: ['terraformGet', 'terraformApplyCommand'], type: Exec) {
                workingDir "${project.terraform.pluginWorkingDir}"

                // The resource is resolved while the task is being configured; a missing script
                // prints `null` and fails only when the task runs.
                URL resource = getClass().getResource("${project.terraform.scriptsDir}push_tf_files_to_git.sh")
                println(resource?.toURI())

                // Like `terraformRefresh`, runs the script from `scriptsDir` under `pluginWorkingDir`,
                // as a resource inside the plugin's jar is no file that `sh` can read.
                commandLine 'sh', "${project.terraform.scriptsDir}push_tf_files_to_git.sh"
                standardOutput = new ByteArrayOutputStream()

                doLast {
                    logger.info(standardOutput.toString())
                }
            }
        }
    }

    private void addTerraformRefreshCommandToProject(Project project) {
        project.afterEvaluate {
            project.tasks.create(name: 'terraformRefreshCommand', dependsOn: ['terraformGet'], type: Exec) {
                workingDir "${project.terraform.workingDir}"
                environment 'AWS_DEFAULT_REGION', "${project.terraform.awsDefaultRegion}"
                commandLine 'terraform', 'refresh', "-var-file=${project.terraform.varFileName}"
            }
        }
    }

    private void addTerraformRefreshToProject(Project project) {
        project.afterEvaluate {
            // Mirrors `terraformApply`: `terraform refresh` runs first, then the state-diff
            // script.
            project.tasks.create(name: 'terraformRefresh', dependsOn: ['terraformGet', 'terraformRefreshCommand'], type: Exec) {
                workingDir "${project.terraform.pluginWorkingDir}"
                // Runs from `pluginWorkingDir` rather than the Terraform directory, with its
                // output captured and logged at info level.
                commandLine 'sh', "${project.terraform.scriptsDir}diff_tf_state.sh"
                standardOutput = new ByteArrayOutputStream()

                doLast {
                    logger.info(standardOutput.toString())
                }
            }
        }
    }

    private void addTerraformDestroyToProject(Project project) {
        project.afterEvaluate {
            project.tasks.create(name: 'terraformDestroy', type: Exec) {
                workingDir "${project.terraform.workingDir}"
                // Has no dependencies, so it runs against whatever modules and `main.tf` already
                // exist in `workingDir`.
                environment 'AWS_DEFAULT_REGION', "${project.terraform.awsDefaultRegion}"
                commandLine 'terraform', 'destroy', "-var-file=${project.terraform.varFileName}"
            }
        }
    }
}
