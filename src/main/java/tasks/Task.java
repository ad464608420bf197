/*
 * Holds one quest's data as plain fields that TaskList's script commands set: id, name,
 * descriptive texts, a packed requirement split into type and count, an aim array, and a reward
 * level and text. progressByType and the static progressOf read the player's current holdings from
 * MainGame's item and equipment stores according to the requirement type. The stored progress
 * field is separate and changes only through setProgress.
 */
package tasks;

import app.menu.MainGame;

/**  任务类
 *
 */
public final class Task {
    /**
 *名称
 */
    private String name;
    /**
     * 任务id
     */
private int id;
/**
 * 任务npc
 */
private String npc;
/**
 *任务说明
 */
private String description;
/**
 * 完成提示
 */
private String hint;
/**
 * 任务要求
 */
private String requirement;
/**
 * 任务奖励
 */
private String reward;
/**
 * 要求类型
 */
private int type;
/**
 * 要求参数
 */
private int count;
/**
 * 任务目标
 */
private int[] aim;
/**
 * 奖励等级
 */
private int level;
private int progress;
private boolean finished;
/**
 * Starts with placeholder texts and an empty aim array, so getAim returns a non-null array until
 * setAim replaces it. The numeric fields start at zero and finished starts false.
 */
public Task(){
    name="名称";
    description="任务说明";
    npc="NPC";
    hint="给王才带回去一对天烈鸟的羽翼";
    requirement="要求";
    reward="奖励";
    aim=new int[0] ;
}
public final String getName() {
        return name;
    }
     public final void setName(String name){
        this.name=name;
    }
    public final boolean isFinished(){
        return finished;
    }
    public final void setFinished(boolean isFinish){
        this.finished=isFinish;
    }
    public final int getId() {
      return id;
    }
     public final void setId(int id) {
      this.id=id;
    }
     public final String getNpc(){
    return npc;
     }
     public final String getDescription(){
    return description;
     }
     /**
      * The middle argument is stored as hint. TaskList passes its hint here.
      */
     public final void setInfo(String npc,String hint,String info){
       this.npc=npc;
       this.hint=hint;
       this.description=info;
        }
    public final String getHint(){
    return hint;
        }
    public final void setNeed(String requirement,int packedNeed,int level,String reward){
       this.requirement=requirement;
       // packedNeed carries the type in its hundreds and the count in its last two digits: 312
       // gives type 3, count 12. For non-negative input, the count ranges from 0 to 99.
       this.type=packedNeed/100;
       this.count=packedNeed%100;
       this.level=level;
       this.reward=reward;
    }
    public final String getRequirement(){
        return this.requirement;
    }
   public final int getCount(){
     return this.count;
   }
   public final int getType(){ return this.type; }
  public final void setAim(int[] aim){
     this.aim=aim;
  }
    public final int[] getAim() {
        return aim;
    }
    /**
     *
     * @return 需求物品的进度
     */
    public final int progressByType(){
        // The type selects the store and the count is the argument passed to it: 0 uses
        // itemStore.secondCountOf, 1 uses equipStore.countOf and 3 uses itemStore.countOf. Type 2
        // and any other value return 0.
        int p=0;
        if(this.type==0){
             p=MainGame.itemStore.secondCountOf(this.count);
        }else if(this.type==1){
            p=MainGame.equipStore.countOf(this.count);
        }else if(this.type==2){

        }else if(this.type==3){
            p=MainGame.itemStore.countOf(this.count);

        }
        return p;
    }
     /**
     *
     * @return 需求物品的进度
     */
    public static int progressOf(int type, int count) {
        // Performs the same lookup as progressByType, but for any type and count and without a
        // Task instance.
        int p = 0;
        if(type==0){
             p=MainGame.itemStore.secondCountOf(count);
        }else if(type==1){
            p=MainGame.equipStore.countOf(count);
        }else if(type==2){

        }else if(type==3){
            p=MainGame.itemStore.countOf(count);

        }
        return p;
    }
     /**
      *
      * @return 任务奖励等级
      */
     public final int getLevel(){
      return this.level;
      }
     /**
      *
      * @return 任务奖励描述
      */
     public final String getReward(){
      return this.reward;
      }

  public final void setProgress(int p){
      // Stored as given; nothing here ties it to progressByType.
      this.progress=p;
  }
  public final int getProgress(){
      return this.progress;
  }
}
