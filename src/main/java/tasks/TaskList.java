/*
 * Keeps the player's task list keyed by id and changes it in response to commands from a script
 * Interpreter. onCommand pops arguments off the interpreter stack, so each command reads them in
 * the reverse of the order a script pushes them; it then finds the task by id and calls the
 * matching Task setter. A task with id 0 is added on construction and again by clear, and
 * removeTask ignores id 0, so that task is always present. Ids stay unique because saveTask
 * replaces a task with the same id instead of adding another.
 */
package tasks;

import script.CommandListener;
import script.Interpreter;

import java.util.Vector;

public final class TaskList implements CommandListener{
/**
 * 任务表
 */
    private Vector tasks = new Vector();
    public TaskList() {
        Task t = new Task();
        t.setId(0);
        t.setName("诛仙");
        saveTask(t);
    }
    public final void saveTask(Task task) {
        // Scans by id: a match is overwritten in place, otherwise the task is appended.
        for (int i = 0; i < tasks.size(); i++) {
            Task t = (Task) tasks.elementAt(i);
            if (t.getId() == task.getId()) {
                tasks.setElementAt(task, i);
                return;
            }
        }
        tasks.addElement(task);
    }
    public final Task findTask(int id){
/**
 *根据id查找任务
 */
        System.out.println("get   " + id);
        // Returns the first task with this id, or null if none matches. Each call prints the id
        // sought and every id it passes to standard output.
        for (int i = 0; i < tasks.size(); i++) {
            Task t = (Task) tasks.elementAt(i);
        System.out.println("ta  " + t.getId());
            if (t.getId() == id)
                return t;
        }
        return null;
    }
    public final Task[] getTasks(){
/**
 * 得到任务表中的任务
 */
        Task[] ts=new Task[tasks.size()];
        // Returns a new array on each call, in list order. The Task objects are shared, so changes
        // made through the array reach the list.
        tasks.copyInto(ts);
        return ts;
    }
 public final void removeTask(int id) {
        // Id 0 is ignored, which keeps the seeded task; an unknown id changes nothing.
        if(id==0)return;
        System.out.println("   " + id);
        for (int i = 0; i < tasks.size(); i++) {
            Task t = (Task) tasks.elementAt(i);
            if (t.getId() == id){
                tasks.removeElementAt(i);
            return;
      }
        }
    }
 public final int getCount() {
        return tasks.size();
    }
   public final void clear() {
        Task t = new Task();
        t.setId(0);
        t.setName("诛仙");
        // The new id-0 task is built before the list is emptied and then saved into it, so the old
        // id-0 task's flag and texts are lost.
        tasks.removeAllElements();
        saveTask(t);
    }
   public final void onCommand(Interpreter interp, String command) {
        if (command.equals("addTask")) {
            // The script pushes the id, then the name.
            String tName = interp.popString();
            int tId = interp.popInt();
            Task t = new Task();
            t.setId(tId);
            t.setName(tName);
            saveTask(t);
        } else if (command.equals("delectTask")) {
            int taskId = interp.popInt();
            removeTask(taskId);
        } else if (command.equals("setIsFinish")) {
            // Pops the flag, then the id. With no matching id, the values are consumed and nothing
            // changes.
            boolean finished = interp.popBoolean();
            int taskId = interp.popInt();
            for (int i = 0; i < tasks.size(); i++) {
                // getTasks() builds a fresh array on each pass; its order matches the vector, so
                // index i addresses the same task.
                Task t = getTasks()[i];
                if (t.getId() == taskId) {
                    t.setFinished(finished);
                    break;
                }
            }
        } else if (command.equals("getIsFinish")) {
            int taskId = interp.popInt();
            for (int i = 0; i < tasks.size(); i++) {
                Task t = getTasks()[i];
                if (t.getId() == taskId) {
                    // A result is pushed only when the id is found; otherwise nothing is pushed.
                    interp.pushBoolean(t.isFinished());
                    break;
                }
            }
        } else if (command.equals("setTaskNeed")) {
            // The script pushes, in order: id, requirement text, packed need (split by
            // Task.setNeed), level, reward.
            String reward = interp.popString();
            int level = interp.popInt();
            int packedNeed = interp.popInt();
            String requirement = interp.popString();
            int taskId = interp.popInt();
            for (int i = 0; i < tasks.size(); i++) {
                Task t = getTasks()[i];
                if (t.getId() == taskId) {
                    t.setNeed(requirement, packedNeed, level, reward);
                    break;
                }
            }

        } else if (command.equals("setInfo")) {
            String description = interp.popString();
            String hint = interp.popString();
            String npc = interp.popString();
            int taskId = interp.popInt();
            for (int i = 0; i < tasks.size(); i++) {
                Task t = getTasks()[i];
                if (t.getId() == taskId) {
                    t.setInfo(npc, hint, description);
                    break;
                }

            }

        } else if (command.equals("setTaskAim")) {
            // The count is on top with the aim values below it, and filling from the end restores
            // the push order. Pushes of id, 7, 8, 2 give cnt 2, ar[1] = 8 and ar[0] = 7, and the
            // id is popped last.
            int cnt = interp.popInt();
            int[] ar = new int[cnt];
            for (int i = cnt - 1; i >= 0; i--) {
                ar[i] = interp.popInt();
            }
            int taskId = interp.popInt();
            for (int i = 0; i < tasks.size(); i++) {
                Task t = getTasks()[i];
                if (t.getId() == taskId) {
                    t.setAim(ar);
                    break;
                }
            }
        }
    }
}
