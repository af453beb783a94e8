/*
 * Turns a chosen photo into an 80 by 60 grid of colour cells and plays each cell as a three-note
 * chord. A footer button opens a file chooser, and its callback sets the image. Each frame then
 * scales the image into the top-left 80x60 pixels, samples those pixels into the colour array, and
 * redraws them as 10-pixel cells. While playing, each frame also sounds the current cell and
 * advances the shared cursor. Clicks move the cursor or switch play and pause, and the plus and
 * minus keys change the frame rate, which sets the tempo.
 */
import arb.soundcipher.SoundCipher;

import java.io.File;

import processing.core.PApplet;
import processing.core.PImage;

public class Chroma_Photosound extends PApplet {

	SoundCipher sc = new SoundCipher(this);

	float re, g, b, pitch1,pitch2,pitch3, pitch1a,pitch2a,pitch3a;
	float low = 21;
	float high = 108;
	float fr=10;

	PImage img, footer, play, pause;
	float y,x,u=10,v=10,w=10,h=10;

	int s=80,r=60;
	float y1,x1,u1=1,v1=1,w1=1,h1=1;
	float y2,x2;
	int colnum=s*r;
	int[] c=new int[colnum];
	/**
	 * ccount is even while playing and odd while paused; count is the cursor cell, kept within 0
	 * to colnum-1.
	 */
	int count=0,ccount;

	float imw,imh,rat;
	float ratm=0.75f;

	public void setup() {    // code that is run on start up

		background(255);
		footer=loadImage("footer.png");
		play=loadImage("play.png");
		pause=loadImage("pause.png");
		image(footer,0,750);
		image(play,14,764);
		image(pause,50,764);

		ccount=1;
	}

	public void draw() {

		frameRate(fr);

		if (img!=null) {
			{
				imw=img.width;
				imh=img.height;
				rat=imh/imw;

				// draw resized image
				if (rat==ratm) {
					image(img,0,0,s,r);
				}  

				// Taller than 4:3: fit the width and crop top and bottom equally, e.g. an 800x800
				// image gives ih=80 and dif=10, so it is drawn from y=-10.
				if (rat>ratm) {
					int iw=s;
					int ih=parseInt(iw*rat);
					int dif=(ih-r)/2;
					image(img,0,-dif,iw,ih);
				} 

				if (rat<ratm) {
					int ih=r;
					int iw=parseInt(ih/rat);
					int dif=(iw-s)/2;
					image(img,-dif,0,iw,ih);
				}


				// read pixel colour
				for (int i=0;i<s*r;i++) {
					x1=i*u1;
					for (int j=0;j<r+1;j++){
						if (i>=j*s && i<(j+1)*s){
							y1=j*v1;
							x1-=u1*(j*s);
						}
					}
					c[i]=get(parseInt(x1),parseInt(y1));
				}


				// draw rects
				for (int i=0;i<s*r;i++) {
					x=i*u;
					for (int j=0;j<r+1;j++){
						if (i>=j*s && i<(j+1)*s){
							y=j*v;
							x-=u*(j*s);
						}
					}

					stroke(0);
					fill(c[i]);
					rect(x,y,w,h);

				}  


				x2=count*u;
				for (int j=0;j<r+1;j++){
					if (count>=j*s && count<(j+1)*s){
						y2=j*v;
						x2-=u*(j*s);
					}
				}

				noFill();
				stroke(255);
				rect(x2,y2,w-1,h-1);

				// colour rect
				noStroke();
				fill(c[count]);
				rect(0,601,width,149);


				if (ccount%2==0){
					re= red(c[count]);
					g= green(c[count]);
					b= blue(c[count]);

					// Each channel's 0 to 255 range maps linearly onto 21 to 108, e.g. 128 gives
					// about 64.7, rounded to 65.
					pitch1=map(re,0,255,low,high);
					pitch2=map(g,0,255,low,high);    
					pitch3=map(b,0,255,low,high);

					pitch1a=round(pitch1);        
					pitch2a=round(pitch2);
					pitch3a=round(pitch3);
					float array[]={pitch1a,pitch2a,pitch3a};
					sc.playChord(array, 50, 0.3f); 
					count++;

					if (count==s*r){
						count=0;
					}
				}
			}
		}
	}

	public void keyPressed() {
		if (key=='+'){
			fr+=1;
		}

		if (key=='-' && fr>1){
			fr-=1;
		}
	}

	public void mousePressed() {


		if (img!=null) {
			if (mouseY>=0 && mouseY<=h*r){
				// An index past the last cell, e.g. mouseY=600 and mouseX=35 giving 4803, is
				// pulled back one row to 4723.
				count=floor(mouseY/u)*s+floor(mouseX/u);

				if(count>=s*r){
					count-=s;
				}

			}

			if (mouseX>=14 && mouseX<=36 && mouseY>=764 && mouseY<=786){
				ccount=2;
			}

			if (mouseX>=50 && mouseX<=72 && mouseY>=764 && mouseY<=786){
				ccount=1;
			}
		}
	}

	public void chooseFolder()
	{
		File folderToStartFrom = new File("D://*.*");
		// The chosen file arrives later in folderSelected, so img stays null and draw shows
		// nothing new until then.
		selectInput("Select an image ", "folderSelected",folderToStartFrom);  //call method when user selects open          
	}

	public void folderSelected(File selection)
	{
		if (selection == null) {
			println("Window was closed or Load Image was cancelled.");
		} else {
			println("You selected " + selection.getAbsolutePath());

			img = loadImage(selection.getAbsolutePath());

		}
	}  

	public void mouseReleased() {
		if (mouseX>=707 && mouseX<=787 && mouseY>=764 && mouseY<=786) {
			chooseFolder();
		}
	}


	public void settings() {
		size(801,800);
	}

	static public void main(String[] passedArgs) {
		String[] appletArgs = new String[] { "Chroma_Photosound" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
