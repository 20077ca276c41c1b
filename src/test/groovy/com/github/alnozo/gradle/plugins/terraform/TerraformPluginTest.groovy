/*
 * Runs the plugin through real `gradle --offline` on the example's layout, built by example/run.sh.
 */
package com.github.alnozo.gradle.plugins.terraform

import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertNotEquals
import static org.junit.Assert.assertTrue

class TerraformPluginTest {
    private String folder

    private String run(String dir, String... tasks) {
        def builder = new ProcessBuilder(['sh', 'example/run.sh'] + tasks.toList()).redirectErrorStream(true)
        if (dir) {
            builder.environment().put('EXAMPLE_DIR', dir)
        }
        def process = builder.start()
        def output = process.inputStream.text
        folder = (output =~ /example folder: (.*)/)[0][1]
        "${process.waitFor()}\n$output"
    }

    @Test
    void planApplyRefreshDestroyRunOnTheExample() {
        def output = run(null, 'printProps', 'terraformPlan', 'terraformApply')
        assertTrue(output, output.startsWith('0\n'))
        assertTrue(output, output.contains('infra/') && output =~ /file:\S*\/scripts\/diff_tf_state\.sh/)
        def mainTf = new File(folder, 'work/infra/main.tf').text
        assertTrue(mainTf, mainTf.contains("git::file://$folder/module?ref=v1"))
        assertTrue(output, output.contains('1 to add'))
        def pushed = ['git', '-C', "$folder/remote.git", 'ls-tree', '-r', '--name-only', 'HEAD'].execute().text
        assertTrue(pushed, pushed.contains('infra/main.tf') && pushed.contains('infra/terraform.tfstate'))

        new File(folder, 'work/infra/dev.tfvars').text = 'name = "two"\n'
        output = run(folder, '--info', 'terraformRefresh', 'terraformDestroy')
        assertTrue(output, output.startsWith('0\n') && output =~ /\+\s+"value": "two"/)
        def state = new File(folder, 'work/infra/terraform.tfstate').text
        assertTrue(state, state.contains('"resources": []'))
    }

    @Test
    void waitForAwsApplicationReadyLogsTheStatusAndFailsOnAnUnknownEnvironment() {
        def output = run(null, '--info', 'terraformWaitForAwsApplicationReady')
        assertTrue(output, output.startsWith('0\n') && output.contains('shop-dev: Ready'))
        assertTrue(new File(folder, 'aws/shop-dev').delete())
        assertNotEquals('0', run(folder, 'terraformWaitForAwsApplicationReady').readLines()[0])
    }

    @Test
    void feedModuleSourceFailsWithoutTheTemplate() {
        run(null, 'help')
        assertTrue(new File(folder, 'work/infra/main.tf.template').delete())
        assertNotEquals('0', run(folder, 'terraformFeedModuleSource').readLines()[0])
    }
}
