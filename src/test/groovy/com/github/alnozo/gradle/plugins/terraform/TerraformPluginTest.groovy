/*
 * Runs the plugin through real `gradle --offline` on the example's layout, built by example/run.sh.
 */
package com.github.alnozo.gradle.plugins.terraform

import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertNotEquals
import static org.junit.Assert.assertTrue

/**
 * Each test drives real Gradle builds through the example script and checks their output and the
 * files they leave behind.
 */
class TerraformPluginTest {
    /**
     * Both fields are set by run, so read them only after a run call; each call overwrites them.
     */
    private String folder
    private int exitCode

    /**
     * A null or empty dir leaves EXAMPLE_DIR unset; a folder path is handed to the script so a
     * later run reuses the earlier run's files.
     */
    private String run(String dir, String... tasks) {
        def builder = new ProcessBuilder(['sh', 'example/run.sh'] + tasks.toList()).redirectErrorStream(true)
        if (dir) {
            builder.environment().put('EXAMPLE_DIR', dir)
        }
        def process = builder.start()
        // The whole merged output is read before waitFor, so a full pipe cannot stall the child
        // process.
        def output = process.inputStream.text
        // This throws if the script never prints an "example folder:" line; otherwise it keeps the
        // first captured path.
        folder = (output =~ /example folder: (.*)/)[0][1]
        exitCode = process.waitFor()
        output
    }

    @Test
    void planApplyRefreshDestroyRunOnTheExample() {
        def output = run(null, 'printProps', 'terraformApply', 'terraformPlan')
        // Passing the output as the message puts the Gradle log into any failure report.
        assertEquals(output, 0, exitCode)
        assertTrue(output, output.contains('infra/') && output =~ /file:\S*\/scripts\/diff_tf_state\.sh/)
        def mainTf = new File(folder, 'work/infra/main.tf').text
        assertTrue(mainTf, mainTf.contains("git::file://$folder/module?ref=v1"))
        assertTrue(output, output.contains('1 to add'))
        def pushed = ['git', '-C', "$folder/remote.git", 'ls-tree', '-r', '--name-only', 'HEAD'].execute().text
        assertTrue(pushed, pushed.contains('infra/main.tf') && pushed.contains('infra/terraform.tfstate'))

        // The variable is changed to "two" so the refresh output must show the new value.
        new File(folder, 'work/infra/dev.tfvars').text = 'name = "two"\n'
        // Reusing the folder keeps the state left by the earlier apply.
        output = run(folder, '--info', 'terraformRefresh', 'terraformDestroy')
        assertEquals(output, 0, exitCode)
        assertTrue(output, (output =~ /\+\s+"value": "two"/).find())
        def state = new File(folder, 'work/infra/terraform.tfstate').text
        assertTrue(state, state.contains('"resources": []'))
        assertEquals('eu-west-1', new File(folder, 'work/infra/destroy_region').text.trim())
    }

    @Test
    void waitForAwsApplicationReadyLogsTheStatusAndFailsOnAnUnknownEnvironment() {
        def output = run(null, '--info', 'terraformWaitForAwsApplicationReady')
        assertEquals(output, 0, exitCode)
        assertTrue(output, output.contains('shop-dev: Ready'))
        // Deleting this file makes the environment unknown, so the next run must fail.
        assertTrue(new File(folder, 'aws/shop-dev').delete())
        run(folder, 'terraformWaitForAwsApplicationReady')
        assertNotEquals(0, exitCode)
    }

    @Test
    void feedModuleSourceRunsWithoutScriptsDirAndFailsWithoutTheTemplate() {
        // The help task only sets up a fresh example folder to edit.
        run(null, 'help')
        new File(folder, 'work/build.gradle') << 'terraform.scriptsDir = null\n'
        def output = run(folder, 'terraformFeedModuleSource')
        assertEquals(output, 0, exitCode)
        assertTrue(new File(folder, 'work/infra/main.tf').exists())
        // Once the template is gone, the same task must fail.
        assertTrue(new File(folder, 'work/infra/main.tf.template').delete())
        run(folder, 'terraformFeedModuleSource')
        assertNotEquals(0, exitCode)
    }
}
