/*
 * Renders a looping character scene as a software 3D view: each draw asks Engine.frame for a float
 * array at the current playback time, projects its floor, effects and body segments onto the
 * canvas through a pinhole camera, and overlays names, a hint bar, a timer and two touch pads.
 * Playback time comes from uptime, a start mark, a speed factor and a frozen value, which the
 * pause, seek, speed and restart methods keep consistent with each other. Drags on the pads pan or
 * rotate an orbit camera. A short tap elsewhere is cast onto the ground through the camera basis
 * saved by the last draw and reported to a GroundTap. Dialogue lines are picked by playback time
 * and sent to Events whenever the pick changes.
 */
package jp.nordavan.decatquest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Locale;

/** シーンを3Dで表示する View。 */
final class ChaseView extends View {
    /**
     * Receives each dialogue line from onDraw, once per change of the selected line.
     */
    interface Events {
        void onLine(String text);
    }

    /**
     * Receives the world X and Z of a tap whose ray hit the ground plane inside the map rectangle.
     */
    interface GroundTap {
        void onGroundTap(float worldX, float worldZ);
    }

    private static final String[] LINES = {
        "アカ「よーし、つかまえるぞー！」",
        "アオ「こっちだよー！」",
        "キイロ「タッチ！……あれ？」",
        "アカ「鬼が誰か、わからなくなってきた！」",
        "アオ「とりあえず走ろう！」",
        "みんな「わーい！」"
    };
    /**
     * Start time in seconds of the line at the same index in LINES; times must ascend for the
     * backward search in onDraw.
     */
    private static final float[] LINE_TIMES = {0f, 4f, 8f, 11f, 15f, 18f};

    /**
     * Handle passed to Engine.frame on every draw; setRuntime replaces it.
     */
    private long engine;
    private final Events events;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long started = SystemClock.uptimeMillis();
    /**
     * Playback state plus the orbit camera: cameraX and cameraZ are the ground focus, yaw and
     * pitch are radians, distance is world units. The values .28 and 18 are the defaults drawWorld
     * compares against to decide whether preset modes apply.
     */
    private float frozenAt, speed = 1f; private int cameraMode; private boolean paused, followCamera, showNames = true; private int followActor = -1, tagActor = -1; private float mapWidth = 16f, mapDepth = 10f, cameraX, cameraZ, cameraYaw, cameraPitch = .28f, cameraDistance = 18f;
    /**
     * activeControl is 0 for no pad, 1 for the move pad and 2 for the rotate pad. frame holds the
     * engine's last array, and seconds() reads the scene length from it.
     */
    private GroundTap groundTap; private boolean gatherTap; private String[] actorNames = new String[0]; private int activeControl; private float dragX, dragY, downX, downY, followOffsetX, followOffsetZ; private float[] frame;
    /**
     * Projection center, focal length and camera basis saved by drawWorld, so groundPoint casts
     * taps through the same camera that was drawn.
     */
    private float cx, cy, focal; private float[] lastCameraPosition, lastForward, lastRight, lastVertical;
    /**
     * Starts at -1 so the first successful draw always reports a line.
     */
    private int shownLine = -1;
    private final String[] names = {"アカ", "アオ", "キイロ"};

    ChaseView(Context c, long engine, Events events) { super(c); this.engine=engine; this.events=events; }

    /**
     * While running, playback time wraps at the scene's length in scaled time.
     */
    float seconds() { return paused ? frozenAt : ((SystemClock.uptimeMillis()-started)/1000f * speed) % (frame==null?21f:frame[3]); }
    /**
     * Resuming moves started back by frozenAt/speed seconds, so seconds() continues from the
     * frozen time; e.g. frozenAt 6 at speed 2 puts started 3000ms in the past.
     */
    void togglePause() { if (paused) { started = SystemClock.uptimeMillis() - (long)(frozenAt / speed * 1000); paused=false; } else { frozenAt=seconds(); paused=true; } invalidate(); }
    boolean isPaused() { return paused; }
    void restart() { started=SystemClock.uptimeMillis(); frozenAt=0; paused=false; invalidate(); }
    // frame[3] holds the scene length; 21 seconds is assumed before the first frame arrives
    void seekTo(float s) { float clamped=Math.max(0, Math.min(frame==null?21f:frame[3], s)); frozenAt=clamped; started = SystemClock.uptimeMillis() - (long)(clamped / speed * 1000); if(paused) frozenAt=clamped; invalidate(); }
    /**
     * Rebases the start mark so the current time stays put and only the rate changes afterwards;
     * frozenAt also takes the current time, so a paused view keeps its frame.
     */
    void setSpeed(float s) { float t=seconds(); speed=s; frozenAt=t; started=SystemClock.uptimeMillis()-(long)(frozenAt/speed*1000); invalidate(); }
    /**
     * Camera mode is clamped to 0..2.
     */
    float speed() { return speed; } void setCameraMode(int m) { cameraMode=Math.max(0, Math.min(2, m)); invalidate(); }
    /**
     * Clears the pan offset so following starts centered on the actor; drawWorld copies that
     * actor's X and Z into cameraX and cameraZ each frame.
     */
    void setFollowCamera(boolean follow, int id) { followCamera=follow; followActor=id; followOffsetX=0; followOffsetZ=0; invalidate(); }
    void setGroundTap(GroundTap t) { groundTap=t; }
    void setGatherTap(boolean on) { gatherTap = on; invalidate(); }
    boolean isFollowing() { return followCamera; } boolean showsNames() { return showNames; } void setShowsNames(boolean value) { showNames=value; invalidate(); }
    /**
     * Map sides are clamped to 8..4096 world units, which also bounds the grid loops in drawWorld.
     */
    void setTagActor(int actor) { tagActor=actor; invalidate(); } void setMapSize(float w, float d) { mapWidth=Math.max(8f, Math.min(4096f,w)); mapDepth=Math.max(8f, Math.min(4096f,d)); invalidate(); }
    /**
     * Restoring exactly these defaults lets drawWorld's preset camera modes take effect again.
     */
    void resetCamera() { cameraX=0f; cameraZ=0f; cameraYaw=0f; cameraPitch=.28f; cameraDistance=18f; followOffsetX=0; followOffsetZ=0; followCamera=false; followActor=-1; invalidate(); }
    /**
     * Each step scales distance by .88 or its inverse, e.g. 18 becomes 15.84 inward; a result that
     * is not finite, not positive or unchanged is ignored.
     */
    float mapWidth() { return mapWidth; } float mapDepth() { return mapDepth; } void zoomCamera(boolean inward) { float next=cameraDistance*(inward?.88f:1/.88f); if (Float.isFinite(next)&&next>0f&&next!=cameraDistance){cameraDistance=next;invalidate();}}

    /**
     * Pads sit 120px above the bottom edge but never closer than 55px to the top on short views.
     */
    private float padY() { return Math.max(55f, getHeight()-120f); }
    /**
     * The hit radius of 54 is slightly larger than the drawn radius of 51.
     */
    private int controlAt(float x, float y) { float py=padY(); if(Math.hypot(x-getWidth()*.25f,y-py)<54) return 1; if(Math.hypot(x-getWidth()*.75f,y-py)<54) return 2; return 0; }
    /**
     * A drag on pad 1 pans by pixels times cameraDistance over the shorter side times .55, so
     * panning covers more ground when zoomed out; with follow on it moves the follow offset, since
     * cameraX and cameraZ are overwritten by the actor. Pad 2 turns 3.4 radians of yaw per full
     * width and 2 radians of pitch per full height, with pitch clamped to -.25..0.85. A release
     * off both pads within 18px of the press counts as a ground tap.
     */
    @Override public boolean onTouchEvent(MotionEvent e){ switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:dragX=downX=e.getX();dragY=downY=e.getY();activeControl=controlAt(dragX,dragY);invalidate();return true;case MotionEvent.ACTION_MOVE:float dx=e.getX()-dragX,dy=e.getY()-dragY;if(activeControl==1){float s=cameraDistance/Math.max(1,Math.min(getWidth(),getHeight()));if(followCamera){followOffsetX-=dx*s*.55f;followOffsetZ+=dy*s*.55f;}else{cameraX-=dx*s*.55f;cameraZ+=dy*s*.55f;}}else if(activeControl==2){cameraYaw-=dx/Math.max(1,getWidth())*3.4f;cameraPitch=Math.max(-.25f,Math.min(.85f,cameraPitch+dy/Math.max(1,getHeight())*2f));}dragX=e.getX();dragY=e.getY();invalidate();return true;case MotionEvent.ACTION_UP:if(activeControl==0&&Math.hypot(e.getX()-downX,e.getY()-downY)<18)groundPoint(e.getX(),e.getY());activeControl=0;performClick();return true;case MotionEvent.ACTION_CANCEL:activeControl=0;return true;}return true;}
    /**
     * Builds the ray through the touch from the saved basis, with screen offsets divided by focal
     * and Y flipped, then intersects it with the plane y=0. Rays that do not point down are
     * dropped; e.g. a camera 6 units high with a ray Y of -.5 hits at t=12. Hits outside the map
     * rectangle are not reported.
     */
    private void groundPoint(float tx,float ty){if(groundTap==null||(lastCameraPosition==null||lastForward==null))return;float x=(tx-cx)/focal,y=-(ty-cy)/focal;float[] r={lastForward[0]+lastRight[0]*x+lastVertical[0]*y,lastForward[1]+lastRight[1]*x+lastVertical[1]*y,lastForward[2]+lastRight[2]*x+lastVertical[2]*y};r=norm(r);if(r[1]>=-.0001f)return;float t=-lastCameraPosition[1]/r[1];if(t<=0)return;float wx=lastCameraPosition[0]+r[0]*t,wz=lastCameraPosition[2]+r[2]*t;if(Math.abs(wx)<=mapWidth*.5f&&Math.abs(wz)<=mapDepth*.5f)groundTap.onGroundTap(wx,wz);}
    @Override public boolean performClick(){super.performClick();return true;}

    /**
     * Swapping engines restarts playback at zero; null names become an empty array, so labels fall
     * back to the default name.
     */
    void setRuntime(long newEngine, String[] names) { engine=newEngine; actorNames=names==null?new String[0]:names; started=SystemClock.uptimeMillis(); frozenAt=0; paused=false; invalidate(); }
    /**
     * A header needs at least 18 values. A failed frame retries every 500ms, and a running scene
     * redraws about every 33ms; while paused, it redraws only on invalidate. The line whose time
     * playback has last reached goes to events once each time it changes.
     */
    @Override protected void onDraw(Canvas c) { super.onDraw(c); float w=getWidth(), h=getHeight(); if(w<=0||h<=0) return; float t=seconds(); frame=Engine.frame(engine,t*1000); if(frame==null||frame.length<18){drawError(c,w,h);postInvalidateDelayed(500);return;} int l=LINES.length-1; while(t<LINE_TIMES[l]) l--; if(l!=shownLine){shownLine=l;events.onLine(LINES[l]);} drawWorld(c,w,h,t); if(!paused) postInvalidateDelayed(33); }

    /**
     * Reads counts and offsets from frame, so it must run after onDraw has refreshed and checked
     * it.
     */
    private void drawWorld(Canvas c,float w,float h,float t){
        paint.setShader(new LinearGradient(0,0,0,h,0xFF172735,0xFF536D72,Shader.TileMode.CLAMP));c.drawRect(0,0,w,h,paint);paint.setShader(null);
        // Header fields: counts at 0..2, eye at 5..7, look target at 8..10, up at 11..13, field of
        // view in degrees at 14. Following copies the actor's X and Z, offsets 0 and 2 of its
        // 6-value record, into the orbit focus.
        int actors=(int)frame[0], effects=(int)frame[1], parts=(int)frame[2];float[] eye=new float[]{frame[5],frame[6],frame[7]}, center=new float[]{frame[8],frame[9],frame[10]}, up=new float[]{frame[11],frame[12],frame[13]};float fov=(float)Math.toRadians(frame[14]);if(followCamera&&followActor>=0&&followActor<actors){int p=18+followActor*6;cameraX=frame[p];cameraZ=frame[p+2];}
        // Mode 1 views the target from 8 units off on X and Z and 3.8 up; mode 2 looks down from
        // 13 up, with -Z as screen up.
        if(cameraMode==1){eye=new float[]{center[0]+8,center[1]+3.8f,center[2]+8};up=new float[]{0,1,0};fov=(float)Math.toRadians(46);}else if(cameraMode==2){eye=new float[]{center[0]+.12f,center[1]+13,center[2]+.12f};up=new float[]{0,0,-1};fov=(float)Math.toRadians(52);}
        // preset camera modes apply only while the orbit camera is untouched; mode 0 always orbits
        boolean manual=!(cameraMode!=0&&!followCamera&&cameraX==0&&cameraZ==0&&cameraYaw==0&&cameraPitch==.28f&&cameraDistance==18);if(manual){float fx=cameraX+followOffsetX,fz=cameraZ+followOffsetZ;float hr=(float)Math.cos(cameraPitch)*cameraDistance;eye=new float[]{fx+(float)Math.sin(cameraYaw)*hr,1.2f+(float)Math.sin(cameraPitch)*cameraDistance,fz+(float)Math.cos(cameraYaw)*hr};up=new float[]{0,1,0};fov=(float)Math.toRadians(46);}
        // In orbit mode forward is the negated eye offset, so it points back at the focus; yaw 0
        // and pitch .28 give roughly (0, -.28, -.96). Focal length maps half the field of view to
        // .83 of the shorter side: a 1000px side at 46° gives about 1955px. The basis is cloned
        // for groundPoint.
        float[] f=manual?new float[]{-(float)(Math.sin(cameraYaw)*Math.cos(cameraPitch)),-(float)Math.sin(cameraPitch),-(float)(Math.cos(cameraYaw)*Math.cos(cameraPitch))}:norm(new float[]{center[0]-eye[0],center[1]-eye[1],center[2]-eye[2]});float[] r=norm(cross(f,up)),u=norm(cross(r,f));lastCameraPosition=eye.clone();lastForward=f.clone();lastRight=r.clone();lastVertical=u.clone();cx=w*.5f;cy=h*.52f;focal=Math.min(w,h)*.83f/(float)Math.tan(Math.max(.25f,fov)*.5f);
        // Grid spacing is 2 for maps up to 256 units and grows by 2 per 256 beyond that, e.g. 32
        // at 4096, which keeps it to about 128 lines per axis.
        float mw=mapWidth*.5f,md=mapDepth*.5f;float[][] corners={{-mw,0,-md},{mw,0,-md},{mw,0,md},{-mw,0,md}};Path floor=new Path();for(int i=0;i<4;i++){float[] p=project(corners[i][0],corners[i][1],corners[i][2],eye,f,r,u);if(i==0)floor.moveTo(p[0],p[1]);else floor.lineTo(p[0],p[1]);}floor.close();paint.setColor(0xFF344B48);c.drawPath(floor,paint);paint.setColor(0x446F9583);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.5f);float grid=Math.max(2f,(float)Math.ceil(Math.max(mapWidth,mapDepth)/256f)*2f);for(float x=-mw+grid;x<mw;x+=grid)line(c,new float[]{x,0,-md},new float[]{x,0,md},eye,f,r,u);for(float z=-md+grid;z<md;z+=grid)line(c,new float[]{-mw,0,z},new float[]{mw,0,z},eye,f,r,u);paint.setStyle(Paint.Style.FILL);
        // frame layout after the 18-value header: actors (6 each), effects (7 each), body parts (12 each)
        int p=18;float[][] actor=new float[actors][6];for(int a=0;a<actors;a++) System.arraycopy(frame,p+a*6,actor[a],0,6);p+=actors*6; for(int i=0;i<effects;i++,p+=7) if(frame[p+6]!=0){float[] sp=project(frame[p],frame[p+1]+frame[p+3]*.5f,frame[p+2],eye,f,r,u);float rr=Math.max(4,Math.abs(projectScale(frame[p],frame[p+1],frame[p+2],eye,f,r,u))*frame[p+3]*.5f);paint.setColor(0xFFEBBB62);c.drawRoundRect(sp[0]-rr,sp[1]-rr,sp[0]+rr,sp[1]+rr,rr*.18f,rr*.18f,paint);}int base=p;final float[] eyeAt=eye;Integer[]order=new Integer[parts];for(int i=0;i<parts;i++)order[i]=i;Arrays.sort(order,(x,y)->Float.compare(depthOfPart(y,base,eyeAt,f),depthOfPart(x,base,eyeAt,f)));for(int i:order){p=base+i*12;int id=(int)frame[p];if(id<0||id>=actors||actor[id][4]==0)continue;float ax=frame[p+3],ay=frame[p+4],az=frame[p+5],bx=frame[p+6],by=frame[p+7],bz=frame[p+8];float[] a=project(ax,ay,az,eye,f,r,u),b=project(bx,by,bz,eye,f,r,u);float sc=projectScale((ax+bx)*.5f,(ay+by)*.5f,(az+bz)*.5f,eye,f,r,u);float width=Math.max(2.5f,Math.abs(sc*frame[p+9]));int type=(int)frame[p+1];int color=0xff000000|(int)actor[id][5];paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeWidth(width);if(frame[p+10]>.5f){paint.setColor(color);c.drawCircle(a[0],a[1],width*1.1f,paint);if(frame[p+11]>.5f){paint.setColor(0xFF26333A);c.drawCircle(a[0]-width*.28f,a[1]-width*.08f,width*.09f,paint);c.drawCircle(a[0]+width*.28f,a[1]-width*.08f,width*.09f,paint);paint.setColor(color);}}else{paint.setColor(type==0||type==1?shade(color,1.13f):shade(color,.88f));c.drawLine(a[0],a[1],b[0],b[1],paint);}}
        // Labels sit 2.05 units above the actor. The tagged actor always gets one, in yellow with
        // a prefix; without showNames it shows only that prefix.
        paint.setTextAlign(Paint.Align.CENTER);paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));paint.setTextSize(Math.max(13f,Math.min(19f,w*.026f)));paint.setShadowLayer(3,1,2,0xFF132129);for(int a=0;a<actors;a++)if(actor[a][4]!=0&&(showNames||a==tagActor)){float[] sp=project(actor[a][0],actor[a][1]+2.05f,actor[a][2],eye,f,r,u);paint.setColor(a==tagActor?0xFFFFD069:0xFFF5F4E9);String n=showNames?(a<actorNames.length?actorNames[a]:"キャラ"):"";c.drawText((a==tagActor?"鬼 ":"")+n,sp[0],sp[1],paint);}paint.clearShadowLayer();

        // The timer shows whole minutes and seconds, e.g. 75.4 as 01:15. The pause veil is drawn
        // before the title and pads, so those stay bright.
        paint.setColor(0xAA10212C);c.drawRoundRect(18,h-58,w-18,h-12,16,16,paint);paint.setColor(0xFFF4F2E7);paint.setTextAlign(Paint.Align.LEFT);paint.setTextSize(Math.max(14,Math.min(19,w*.03f)));paint.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));c.drawText(gatherTap?"ステージをタップ: みんなが集合します":"ステージをタップ: 選択中のキャラクターが向かいます",30,h-29,paint);paint.setTextAlign(Paint.Align.RIGHT);paint.setTextSize(13);paint.setColor(0xFFD3E1DC);c.drawText(String.format(Locale.JAPAN,"%02d:%02d",(int)t/60,(int)(t%60)),w-18,22,paint);if(paused){paint.setColor(0x990B1721);c.drawRect(0,0,w,h,paint);paint.setColor(0xffffffff);paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(34);c.drawText("PAUSE",w/2,h/2,paint);}paint.setColor(0xFFDCE8DC);paint.setTextSize(12);paint.setTextAlign(Paint.Align.LEFT);c.drawText("キャラクターのステージ",14,19,paint);drawCameraPad(c,w*.25f,padY(),"移動");drawCameraPad(c,w*.75f,padY(),"回転");
    }
    /**
     * project clamps view depth to .12, so points at or behind the eye never divide by zero or
     * flip sign. projectScale gives pixels per world unit at a point and sets the widths of sizes
     * and strokes. depthOfPart measures a part's first endpoint along forward.
     */
    private void drawCameraPad(Canvas c,float px,float py,String title){paint.setColor(0x99304048);c.drawCircle(px,py,51,paint);paint.setColor(0xFFE4EEE8);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.5f);c.drawCircle(px,py,51,paint);paint.setStyle(Paint.Style.FILL);paint.setTextAlign(Paint.Align.CENTER);paint.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));paint.setTextSize(13);c.drawText("▲",px,py-21,paint);c.drawText("▼",px,py+34,paint);c.drawText("◀",px-27,py+6,paint);c.drawText("▶",px+27,py+6,paint);paint.setTextSize(9);paint.setColor(0xFFAED2C3);c.drawText(title,px,py+67,paint);}private float depthOfPart(int j,int base,float[] e,float[] f){int p=base+j*12;return (frame[p+3]-e[0])*f[0]+(frame[p+4]-e[1])*f[1]+(frame[p+5]-e[2])*f[2];}private float[] project(float x,float y,float z,float[] e,float[] f,float[] r,float[] u){float rx=x-e[0],ry=y-e[1],rz=z-e[2];float d=rx*f[0]+ry*f[1]+rz*f[2];if(d<.12f)d=.12f;float s=focal/d;float sx=rx*r[0]+ry*r[1]+rz*r[2],sy=rx*u[0]+ry*u[1]+rz*u[2];return new float[]{cx+sx*s,cy-sy*s};}private float projectScale(float x,float y,float z,float[] e,float[] f,float[] r,float[] u){float rx=x-e[0],ry=y-e[1],rz=z-e[2];return focal/Math.max(.12f,rx*f[0]+ry*f[1]+rz*f[2]);}private void line(Canvas c,float[] a0,float[] b0,float[] e,float[] f,float[] r,float[] u){float[] a=project(a0[0],a0[1],a0[2],e,f,r,u),b=project(b0[0],b0[1],b0[2],e,f,r,u);c.drawLine(a[0],a[1],b[0],b[1],paint);}
    /**
     * norm falls back to straight up for near-zero vectors, e.g. when forward is parallel to up.
     * shade scales each channel, caps it at 255 and returns an opaque color: 0xC08040 times 1.13
     * gives 216, 144, 72.
     */
    private static float[] cross(float[] a,float[] b){return new float[]{a[1]*b[2]-a[2]*b[1],a[2]*b[0]-a[0]*b[2],a[0]*b[1]-a[1]*b[0]};}private static float[] norm(float[] v){float l=(float)Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);if(l<1e-5f)return new float[]{0,1,0};return new float[]{v[0]/l,v[1]/l,v[2]/l};}private static int shade(int c,float k){return Color.rgb(Math.min(255,(int)(((c>>16)&255)*k)),Math.min(255,(int)(((c>>8)&255)*k)),Math.min(255,(int)((c&255)*k)));}private void drawError(Canvas c,float w,float h){c.drawColor(0xFF152632);paint.setColor(0xffffffff);paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(20);c.drawText("シーンを読み込めませんでした",w/2,h/2,paint);}
}
