/*
 * Holds the layout of one stage: setStage picks that stage's spawn table, weather values and
 * background type, then loads the images for it. placeSprites turns one spawn entry per call into
 * a Sprite3D and hands it to a Collision. The cloud helpers build and scatter cloud sprites from
 * the cloud image, which is loaded only for background types 0 and 1. index is set to 0 only in
 * the constructor; setStage does not reset it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;

public class Scene {

    private Main game;
	/*通过场景数据获得确定的场景布局*/
	private int stage;
	// 标志现在需要生成的精灵序号
	private int index;
	private int count;		     // 标记当前关的场景布局的总数量

	/**
	 * Spawn entries are four ints each: type, x, y, z.
	 */
	private int[] spawnData;
    private int bgType;
	/*获得当前场景的下落内容*/
	private float density;    // 密集程度
	private int layerCount;  // 雨雪下落的层数
	private int interval;
	private int stride;
	private float speed;

	private int counter;     // 计数器
	private Image background;
	private Image2D cloudImage;
	private Image rainImage;
	
	
	/**
	 * Spawns at most one sprite per call and does nothing once every entry of the table has been
	 * used.
	 */
	public void placeSprites(Collision c) {	//控制角色生成
		if (index < count) {
			int type = spawnData[index * 4];
			int x = spawnData[index * 4 + 1];
			int y = spawnData[index * 4 + 2];
			int z = spawnData[index * 4 + 3];
			
			Sprite3D mem = c.getSprite();
			game.addSprite(type, mem);
			mem.setTranslation(x, y, z);
			index++;
			
			// The sprite type picks the attach method: 0 near, 7 plain attach, 5 close range, and
			// every other type far.
			if (type == 0)
				c.attachNear(mem, type);
			else if (type == 7) {
				c.attach(mem, type);
			} else if (type == 5) {
				c.attachCloseRange(mem, type);
			} else {
				c.attachFar(mem, type);
			}
		}
	}
	public Scene(Main game) {	//构造函数,实例化Scene对象
        this.game = game;
		index = 0;
	}

    private void loadCloudImage() throws IOException {
		Image img = Image.createImage("/cloud.png");
		cloudImage = new Image2D(Image2D.RGBA, img);
	}

    private void loadRainImage() throws IOException {
        rainImage = Image.createImage("/rain.png");
	}
  
     /**
      * Types 0 and 1 load the cloud image and 2 and 3 the rain image, each with its own
      * background; other types load nothing. A failed load stops at the failing image, so fields
      * not yet assigned keep their earlier values.
      */
     public void loadBackground() {

   	   try{
          
           switch (bgType) {

             case 0:
             	loadCloudImage();
                background = Image.createImage("/bg1.png");
             	break;
            case 1:
            	loadCloudImage();
                background = Image.createImage("/bg2.png");
             	break;
             case 2:
            	 loadRainImage();
                 background = Image.createImage("/bg3.png");
              	break;
             case 3:
          	    loadRainImage();
                 background = Image.createImage("/bg4.png");
             	break;
            default:
             	 break;
           }
   	   }catch(IOException e){
	
   	   }
     }
     /**
      * Types 0, 1 and 2 give a speed of 0.03, 0.035 and 0.044; type 3 and any other value keep
      * 1.5.
      */
     private float speedFor(int type) {
    	 float s = 1.5f;
    	 switch(type) {
    	 case 0: s = 0.03f;break;
    	 case 1: s = 0.035f; break;
    	 case 2: s = 0.044f; break;
    	 case 3: break;
    	 }
    	 return s;
     }
     
     /**
      * Maps a level of none, thin, middle or dense to 0, 0.3, 0.55 or 0.8; unknown levels give 0.
      */
     private float densityFor(int type) {
    	 float s = 0;
    	 switch (type) {
    	 case 0: 
    		 break; // none
    	 case 1: 
    		 s = 0.3f;
    		 break; // thin
    	 case 2: 
    		 s = 0.55f; 
    		 break; // middle
    	 case 3: 
    		 s = 0.8f; 
    		 break; // dense
    	 }
    	 return s;
     }
     
     // map stage to the scene data
     public void setStage(int t) {

    	//每关游戏背景及内容的设置
    	//bgType代表一共有4种背景
         stage = t;
         switch(t) {
             // Entry count is the table length divided by 4; for example, 40 ints give 10 spawn
             // entries.
             case 0: count = OffsetTable.spawnData.length / 4;
             spawnData = OffsetTable.spawnData; // add data
             stride = 2;
             speed = speedFor(0);
             density = densityFor(1);
             layerCount = 1;
             counter = 0;
             interval = 500;
             bgType = 0;
             break;
             case 1:
             	
             	count = StageTableOne.spawnData.length / 4;
             	spawnData = StageTableOne.spawnData;
                 stride = 2;
                 speed = speedFor(0);
                 density = densityFor(1);
                 layerCount = 1;
                 counter = 0;
                 interval = 500;
                 bgType = 1;
                 break;
             case 2:
   
               System.out.println(OffsetTable.spawnData.length);
             	count = StageTableThree.spawnData.length / 4;
                 	spawnData = StageTableThree.spawnData;
                     stride = 2;
                     speed = speedFor(0);
                     density = densityFor(1);
                     layerCount = 1;
                     counter = 0;
                     interval = 500;
                     bgType = 0;
                     break;

             case 3:
                 	count = StageTableFour.spawnData.length / 4;
             	spawnData = StageTableFour.spawnData;
             stride = 2;
             speed = speedFor(1);
             density = densityFor(1);
             layerCount = 2;
             counter = 0;
             interval = 500;
                 bgType = 1;


               break;
             case 4:
             	
             	count = StageTableTwo.spawnData.length / 4;
             	spawnData = StageTableTwo.spawnData;
                 stride = 2;
                 speed = speedFor(1);
                 density = densityFor(1);
                 layerCount = 1;
                 counter = 0;
                 interval = 500;
                 bgType = 3;
                 break;
                 
             case 5:

                 	count = StageTableFive.spawnData.length / 4;
                 	spawnData = StageTableFive.spawnData;
             stride = 2;
             speed = speedFor(2);
             density = densityFor(1);
             layerCount = 2;
             counter = 0;
             interval = 500;
                 bgType = 1;

                 break;
             case 6:
                 	count = StageTableSix.spawnData.length / 4;
             	spawnData = StageTableSix.spawnData;
                     stride = 2;
                     speed = speedFor(2);
                     density = densityFor(1);
                     layerCount = 3;
                     counter = 0;
                     interval = 500;
            bgType = 2;
            break;
   	        
             // An unknown stage keeps the previous configuration but still reloads the images for
             // the current bgType.
             default:
            	 break;
             }
        	loadBackground();
     }
 	public int getLayerCount() {
		return layerCount;
	}
 	
 	public int getCount() {
 		return count;
 	}
 	public float getSpeed() {
		return speed;
	}
 	public int getBgType() {
		return bgType;
	}
    public float getDensity() {
		return density;
	}
	public int[] getSpawnData() {
		return spawnData;
	}
	public Image getBackground() {
		return background;
	}
	public int getStage() {
		return stage;
	}
	public Image getRainImage() {
		return rainImage;
	}
    /**
     * True exactly for the background types that load the cloud image.
     */
    public boolean hasClouds() {
		if (bgType == 0) return true;
		if (bgType == 1) return true;
		return false;
	}
	/**
	 * Needs the cloud image, so it should be used only when hasClouds is true; each sprite is
	 * scaled to 300 by 300.
	 */
	public Sprite3D createSprite(float layerDepth) {
		Sprite3D mem = new Sprite3D(true,cloudImage,game.getAppearance());
		mem.setScale(300, 300, 1f);
		positionSprite(layerDepth,mem);
		return mem;
	}
	/**
	 * Maps each random draw r to r * 200 - 100; for example, r = 0.25 gives -50. The depth is
	 * taken from layerDepth unchanged.
	 */
	public void positionSprite(float layerDepth, Sprite3D mem) {
		float cx = (float) Main.nextRandom() * 200f - 100;
		float cy = (float) Main.nextRandom() * 200f - 100;
		
		mem.setTranslation(cx, cy, layerDepth);
	}
	    
   
	
}
