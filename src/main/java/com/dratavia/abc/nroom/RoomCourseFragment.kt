package com.dratavia.abc.nroom

import com.orhanobut.logger.Logger
import com.dratavia.core.R
import com.dratavia.abc.action.TimelineNodeRunner
import com.dratavia.abc.bean.pojo.Action
import com.dratavia.abc.bean.pojo.DstObjs
import com.dratavia.abc.bean.pojo.Pos
import com.dratavia.abc.nroom.aview.CircleGameView
import com.dratavia.abc.nroom.aview.WrongWordsTextView
import com.dratavia.abc.nroom.other.ReplayCallback
import com.dratavia.abc.view.CourseRelativeLayout

class RoomCourseFragment {
    /**
     * Stateless callback that does nothing; the same instance can be reused.
     */
    object NoOp : () -> Unit {
        override fun invoke() {
        }
    }

    /**
     * This and every Dispatch* class below finish the given action on the node as soon as they are
     * invoked, whatever triggered them.
     */
    class DispatchActionNow(
        private val node: TimelineNodeRunner,
        private val action: Action
    ) : () -> Unit {
        override fun invoke() {
            node.finishAction(action)
        }
    }

    /**
     * All four result arguments are ignored, so the action finishes whether the outcome was
     * success or failure.
     */
    class ActionResultCallback(
        private val action: Action,
        private val node: TimelineNodeRunner
    ) : (Boolean, String, Pos, DstObjs?) -> Unit {
        override fun invoke(
            p1: Boolean,
            p2: String,
            p3: Pos,
            p4: DstObjs?
        ) {
            node.finishAction(action)
        }
    }

    /**
     * Same as ActionResultCallback: the outcome is ignored and the action always finishes.
     */
    class ReplayActionResultCallback(
        private val action: Action,
        private val node: TimelineNodeRunner
    ) : (Boolean, String, Pos, DstObjs?) -> Unit {
        override fun invoke(p1: Boolean, p2: String, p3: Pos, p4: DstObjs?) {
            node.finishAction(action)
        }

    }

    object EmptyCallback : () -> Unit {
        override fun invoke() {
        }
    }

    /**
     * The reported value is ignored. Every invocation finishes the action again.
     */
    class DispatchActionValueChanged(private val node: TimelineNodeRunner, private val action: Action) :
            (Float) -> Unit {
        override fun invoke(value: Float) {
            node.finishAction(action)
        }
    }

    object DoNothing : () -> Unit {
        override fun invoke() {
        }
    }

    class DispatchActionAfter(
        private val node: TimelineNodeRunner,
        private val action: Action
    ) : () -> Unit {
        override fun invoke() {
            node.finishAction(action)
        }
    }

    class DispatchActionInline(
        private val node: TimelineNodeRunner,
        private val action: Action
    ) : () -> Unit {
        override fun invoke() {
            node.finishAction(action)
        }
    }

    class DispatchActionOnSwitch(
        private val node: TimelineNodeRunner,
        private val action: Action
    ) : () -> Unit {
        override fun invoke() {
            node.finishAction(action)
        }
    }

    class DispatchActionOnRetry(
        private val node: TimelineNodeRunner,
        private val action: Action
    ) : () -> Unit {
        override fun invoke() {
            node.finishAction(action)
        }
    }

    class DispatchActionOnAbort(
        private val node: TimelineNodeRunner,
        private val action: Action
    ) : () -> Unit {
        override fun invoke() {
            node.finishAction(action)
        }
    }

    /**
     * Each invocation calls start() on the same view.
     */
    class ResetWordsView(private val view: WrongWordsTextView) : () -> Unit {
        override fun invoke() {
            view.start()
        }
    }

    /**
     * Must run while the fragment has a view, because every lookup dereferences it with !!.
     */
    class ShowCircleGame(
        private val fragment: RoomCourseFragment,
        private val action: Action,
        private val node: TimelineNodeRunner
    ) : () -> Unit {
        override fun invoke() {
            val blackBoard = fragment.view!!.findViewById<CourseRelativeLayout>(R.id.course_blackboard)
            blackBoard.apply {
                addView(
                    CircleGameView(
                        fragment.view!!.findViewById<CourseRelativeLayout>(R.id.course_blackboard).context,
                        action,
                        false,
                        filterCallback = { _: ReplayCallback?, _: String ->
                            fragment.roomActivity?.apply {
                                // A missing midway feedback is sent as an empty string; the tag
                                // "midway" and -1 are passed as they are.
                                evaluateAction(null, action, action.detail.feedbacks.midway?.info ?: "", "midway", -1) { }
                            }
                        },
                        callback = fragment,
                        block = { id, type, info, score ->
                            fragment.roomActivity?.apply {
                                // After the lesson step completes, the game view is removed from
                                // the blackboard.
                                playLessonStep(node, action, id, type, info, score) {
                                    Logger.d("CircleGameInteraction_ removeView")
                                    // The lookup is by tag, so if no CircleGameView is attached
                                    // nothing is removed.
                                    fragment.view!!.findViewById<CourseRelativeLayout>(R.id.course_blackboard)
                                        .findViewWithTag<CircleGameView>("TAG_CircleGameView")?.let {
                                            // post defers removal to a later UI pass, so the view
                                            // is not detached while its own callback is still
                                            // running.
                                            fragment.view!!.findViewById<CourseRelativeLayout>(R.id.course_blackboard).post {
                                                fragment.view!!.findViewById<CourseRelativeLayout>(R.id.course_blackboard).removeView(it)
                                            }
                                        }
                                }
                            }
                        })
                )
            }
        }
    }
}
