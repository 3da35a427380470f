/*
 * Wraps the team and department endpoints as static methods that each post one request object
 * through ApiClient.postRequest and translate its ResultCallback into the caller's callback.
 * onFlagResult is treated as success: data methods parse the JSON result into a response class and
 * pass it on, while action methods only signal success. onStringResult is treated as failure, and
 * most action methods show its rawResult as a toast. Methods that call showLoading hide the
 * indicator again in both branches. The two quit methods also post a StringFlagHolder with the
 * left group's id on the default EventBus.
 */
package com.renreren.talker.util;

import com.renreren.talker.base.BaseActivity;
import com.renreren.talker.callback.ResultCallback;
import com.renreren.talker.event.StringFlagHolder;
import com.renreren.talker.model.req.AddDepartmentPeopleReq;
import com.renreren.talker.model.req.DeleteDepartmentPeopleReq;
import com.renreren.talker.model.req.DismissDepartmentReq;
import com.renreren.talker.model.req.GetDepartmentDetailReq;
import com.renreren.talker.model.req.GetTeamDetailReq;
import com.renreren.talker.model.req.GetUserDepartmentsReq;
import com.renreren.talker.model.req.GetUserTeamsReq;
import com.renreren.talker.model.req.QuitTeamReq;
import com.renreren.talker.model.req.TeamSaveDetailReq;
import com.renreren.talker.model.resp.GetDepartmentDetailResp;
import com.renreren.talker.model.resp.GetTeamDetailResp;
import com.renreren.talker.model.resp.GetUserDepartmentsResp;
import com.renreren.talker.model.resp.GetUserTeamsResp;

import org.greenrobot.eventbus.EventBus;

public class TeamDepartmentApi {

    /**
     * Every ResultCallback branch below calls exactly one of these two methods; failure carries no
     * detail.
     */
    public interface DataCallback<T> {
        void onSuccess(T data);
        void onFailure();
    }

    /**
     * Same success/failure split as DataCallback, for requests whose result body is not parsed.
     */
    public interface ActionCallback {
        void onSuccess();
        void onFailure();
    }

    // 获取部门列表
    public static void getUserDepartments(GetUserDepartmentsReq req,
                                         DataCallback<GetUserDepartmentsResp> callback) {
        // Whatever user_id the caller set is overwritten with "-1" before sending.
        req.user_id = "-1";
        // The third argument is true here, the same flag that getUserTeams derives from
        // !req.noUseCache.
        ApiClient.getInstance().postRequest("departmentHead/getUserDepartments", req, true, new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                // Any string result counts as failure, and its text is dropped.
                callback.onFailure();
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                // The parsed response goes to onSuccess without the isFromCache mark that
                // getUserTeams sets.
                GetUserDepartmentsResp resp = JsonUtils.fromJson(result, GetUserDepartmentsResp.class);
                callback.onSuccess(resp);
            }
        });
    }

    // 保存团队详情
    public static void saveTeamDetail(String text, TeamSaveDetailReq req,
                                     BaseActivity activity, ActionCallback callback) {
        // text is an optional action label: non-null gives a success toast of text + "成功...", and
        // null gives no success toast.
        activity.showLoading();
        ApiClient.getInstance().postRequest("teamHead/saveDetail", req, false, new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                activity.hideLoading();
                // Shows the raw failure text from ApiClient to the user unchanged.
                activity.showToast(rawResult);
                callback.onFailure();
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                activity.hideLoading();
                if (text != null) {
                    activity.showToast(text + "成功...");
                }
                callback.onSuccess();
            }
        });
    }

    // 更新团队详情状态
    public static void updateTeamDetailStatus(String text, TeamSaveDetailReq req,
                                             BaseActivity activity, ActionCallback callback) {
        // Same request type, toasts and callback order as saveTeamDetail; only the endpoint
        // differs.
        activity.showLoading();
        ApiClient.getInstance().postRequest("teamHead/updateDetailStatus", req, false, new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                activity.hideLoading();
                activity.showToast(rawResult);
                callback.onFailure();
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                activity.hideLoading();
                if (text != null) {
                    activity.showToast(text + "成功...");
                }
                callback.onSuccess();
            }
        });
    }

    // 获取用户团队列表
    public static void getUserTeams(GetUserTeamsReq req, BaseActivity activity,
                                   DataCallback<GetUserTeamsResp> callback) {
        // The request chooses the flag itself: noUseCache true turns it to false.
        ApiClient.getInstance().postRequest("teamHead/getUserTeamsByStatus", req, !req.noUseCache,
                new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                callback.onFailure();
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                GetUserTeamsResp resp = JsonUtils.fromJson(result, GetUserTeamsResp.class);
                // isFromCache records which kind of result arrived, so the caller can tell a
                // cached answer from a fresh one.
                resp.isFromCache = isCache;
                callback.onSuccess(resp);
            }
        });
    }

    // 获取团队详情
    public static void getTeamDetail(GetTeamDetailReq req, BaseActivity activity,
                                    DataCallback<GetTeamDetailResp> callback) {
        // The flag is false, the value getUserTeams passes when noUseCache is true; isCache is
        // ignored.
        ApiClient.getInstance().postRequest("teamHead/getTeamDetails", req, false, new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                callback.onFailure();
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                GetTeamDetailResp resp = JsonUtils.fromJson(result, GetTeamDetailResp.class);
                callback.onSuccess(resp);
            }
        });
    }

    // 获取部门详情
    public static void getDepartmentDetail(GetDepartmentDetailReq req,
                                          DataCallback<GetDepartmentDetailResp> callback) {
        ApiClient.getInstance().postRequest("departmentHead/getDepartmentDetails", req, false,
                new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                callback.onFailure();
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                GetDepartmentDetailResp resp = JsonUtils.fromJson(result, GetDepartmentDetailResp.class);
                callback.onSuccess(resp);
            }
        });
    }

    // 获取部门详情，按团队详情结构解析
    public static void getDepartmentTeamDetail(GetDepartmentDetailReq req,
                                              DataCallback<GetTeamDetailResp> callback) {
        // Posts to the same endpoint as getDepartmentDetail but parses the answer as
        // GetTeamDetailResp, so code that handles team details can take a department's details.
        ApiClient.getInstance().postRequest("departmentHead/getDepartmentDetails", req, false,
                new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                callback.onFailure();
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                GetTeamDetailResp resp = JsonUtils.fromJson(result, GetTeamDetailResp.class);
                callback.onSuccess(resp);
            }
        });
    }

    // 添加部门成员
    public static void addDepartmentPeople(AddDepartmentPeopleReq req, BaseActivity activity,
                                          ActionCallback callback) {
        activity.showLoading();
        // Same saveDetail endpoint that setDepartmentManager uses, but here is_manager is left as
        // the caller set it.
        ApiClient.getInstance().postRequest("departmentHead/saveDetail", req, false, new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                activity.hideLoading();
                // Here the callback runs before the failure toast, unlike in the team methods.
                callback.onFailure();
                activity.showToast(rawResult);
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                activity.hideLoading();
                // No success toast is shown here.
                callback.onSuccess();
            }
        });
    }

    // 删除部门成员
    public static void deleteDepartmentPeople(DeleteDepartmentPeopleReq req, BaseActivity activity,
                                             ActionCallback callback) {
        activity.showLoading();
        // Uses the quitDepartment endpoint with the flag false, with no toasts and no EventBus
        // post; quitDepartment sends the same path with the flag true.
        ApiClient.getInstance().postRequest("departmentHead/quitDepartment", req, false,
                new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                activity.hideLoading();
                callback.onFailure();
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                activity.hideLoading();
                callback.onSuccess();
            }
        });
    }

    // 解散团队
    public static void dismissTeam(QuitTeamReq req, BaseActivity activity, ActionCallback callback) {
        activity.showLoading();
        // The flag is true here, as in dismissDepartment and quitDepartment.
        ApiClient.getInstance().postRequest("teamHead/dismissTeam", req, true, new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                activity.hideLoading();
                activity.showToast(rawResult);
                callback.onFailure();
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                // On success the toast and callback run while loading is still shown, and it is
                // hidden last.
                activity.showToast("解散团队成功...");
                callback.onSuccess();
                activity.hideLoading();
            }
        });
    }

    // 退出团队
    public static void quitTeam(QuitTeamReq req, BaseActivity activity, ActionCallback callback) {
        activity.showLoading();
        // quitTeam posts with the flag false, unlike quitDepartment, which passes true.
        ApiClient.getInstance().postRequest("teamHead/quitTeam", req, false, new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                activity.hideLoading();
                activity.showToast(rawResult);
                callback.onFailure();
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                activity.showToast("退出成功...");
                callback.onSuccess();
                activity.hideLoading();
                // Posted after the callback and hideLoading, so StringFlagHolder subscribers
                // receive the left team's id after the caller has handled success.
                StringFlagHolder holder = new StringFlagHolder();
                holder.text = req.team_head_id;
                EventBus.getDefault().post(holder);
            }
        });
    }

    // 解散部门
    public static void dismissDepartment(DismissDepartmentReq req, BaseActivity activity,
                                        ActionCallback callback) {
        // Mirrors dismissTeam: flag true, rawResult toast on failure, and success toast and
        // callback before hideLoading, with no EventBus post.
        activity.showLoading();
        ApiClient.getInstance().postRequest("departmentHead/dismissDepartment", req, true,
                new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                activity.hideLoading();
                activity.showToast(rawResult);
                callback.onFailure();
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                activity.showToast("解散部门成功...");
                callback.onSuccess();
                activity.hideLoading();
            }
        });
    }

    // 退出部门
    public static void quitDepartment(DismissDepartmentReq req, BaseActivity activity,
                                      ActionCallback callback) {
        activity.showLoading();
        // Takes a DismissDepartmentReq, the same request type as dismissDepartment.
        ApiClient.getInstance().postRequest("departmentHead/quitDepartment", req, true,
                new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                activity.hideLoading();
                activity.showToast(rawResult);
                callback.onFailure();
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                activity.showToast("退出部门成功...");
                callback.onSuccess();
                activity.hideLoading();
                // Same EventBus post as quitTeam but carrying department_head_id, so subscribers
                // get one StringFlagHolder type for both kinds of leaving.
                StringFlagHolder holder = new StringFlagHolder();
                holder.text = req.department_head_id;
                EventBus.getDefault().post(holder);
            }
        });
    }

    // 设置部门管理员
    public static void setDepartmentManager(AddDepartmentPeopleReq req, BaseActivity activity,
                                           ActionCallback callback) {
        activity.showLoading();
        // is_manager is set on the caller's own object, so the request stays marked if it is
        // reused. The rest matches addDepartmentPeople, including the callback-then-toast order on
        // failure.
        req.is_manager = 1;
        ApiClient.getInstance().postRequest("departmentHead/saveDetail", req, false, new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                activity.hideLoading();
                callback.onFailure();
                activity.showToast(rawResult);
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                activity.hideLoading();
                callback.onSuccess();
            }
        });
    }

    // 设置团队管理员
    public static void setTeamManager(TeamSaveDetailReq req, BaseActivity activity,
                                     ActionCallback callback) {
        activity.showLoading();
        // Same endpoint as saveTeamDetail, with is_manager forced to 1 and no success toast; on
        // failure the callback runs before the toast.
        req.is_manager = 1;
        ApiClient.getInstance().postRequest("teamHead/saveDetail", req, false, new ResultCallback() {
            @Override
            public void onStringResult(String requestUrl, String rawResult, String abridgedResult) {
                activity.hideLoading();
                callback.onFailure();
                activity.showToast(rawResult);
            }

            @Override
            public void onFlagResult(String requestUrl, String result, boolean isCache) {
                activity.hideLoading();
                callback.onSuccess();
            }
        });
    }
}
