/*
 * Reports a replay step and then advances playback. A usable scene JSON becomes a scene report
 * carrying the page cost, and anything else sends the course report. Errors are only logged, and
 * the engine gets the scene unless the shared flag is set.
 */
package com.dratavia.abc.nroom

import com.dratavia.core.AppSession
import com.dratavia.abc.bean.pojo.Scene
import com.dratavia.abc.extensions.writeErrorToLog
import kotlin.jvm.internal.Ref

/**
 * Shows the replayed scene for the given step, then hands the scene to the replay engine unless the flag is set.
 */
class SceneReportAction(
    private val pageCost: Long?,
    private val scene: Scene,
    private val presenter: CoursePresenter,
    private val step: Int,
    private val flag: Ref.BooleanRef
) : (String?, Long) -> Unit {

    override fun invoke(jsonScene: String?, total: Long) {
        try {
            // A literal "null" counts as missing JSON, and step 1 always sends the course report.
            if (jsonScene != null && jsonScene != "null" && step != 1) {
                val sceneByStep = AppSession.getGson().fromJson(jsonScene, Scene::class.java)
                sceneByStep.pageCost = pageCost?.toFloat()
                val json = AppSession.getGson().toJson(sceneByStep)
                // The reported index is step - 2; for example, step 3 reports index 1.
                presenter.roomView?.uploadSceneReport(json, step - 2, presenter.getStartTime())
            } else {
                presenter.roomView?.uploadCourseReport(presenter.getLesson(), presenter.getStartTime())
            }
        } catch (e: Throwable) {
            ("上报回放，当前页面出现问题" + (step - 1) + "  " + e.localizedMessage).writeErrorToLog("MAIN_COURSE")
        }

        if (!flag.element) {
            presenter.replayEngine?.setScene(scene)
        }
    }
}
