/*
 * Burns a formatted capture date, optional caption lines, a logo and a map-link QR code into a
 * photo bitmap, saves it as JPEG, and then rewrites its EXIF data. stampPhoto drives the whole
 * path: formatDate turns the record's capture date into the chosen pattern, GPS and address lines
 * are appended to the record's extra text, fitTextSize may shrink the shared textPaint, and each
 * of six position codes computes baselines in a frame turned to match the EXIF orientation. After
 * drawing, the bitmap is compressed to the record's file path and recycled, and Sanselan rewrites
 * the EXIF block into a temp file that replaces the original. An ExifInterface orientation check
 * and an optional copy into a DocumentFile follow. textPaint and the date formatters are static
 * and shared by every call, and customFormats must be filled before any custom format id reaches
 * formatDate.
 */
package com.garretra.camera.date;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.media.ExifInterface;

import androidx.documentfile.provider.DocumentFile;

import com.garretra.camera.settings.CameraSettings;
import com.garretra.camera.model.DateFormatEntry;
import com.garretra.camera.model.PhotoRecord;
import com.garretra.middletier.resources.ResourceStrings;
import com.garretra.middletier.common.TextBounds;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.NumberUtils;
import com.garretra.middletier.utility.StringUtils;
import com.garretra.timestampcamera.trial.R;
import com.garretra.util.DateParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DateUtility {
    /**
     * One Paint reused by every stampPhoto call, so each call must reset any style, stroke or
     * color state that the previous call left behind before drawing.
     */
    private static Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static String TAG="DateUtility";
    /**
     * Ratios are applied to the mean of width and height: for a 4000x3000 photo the mean is 3500,
     * giving about 106.1 px medium, 152.2 px large and 81.4 px small.
     */
    private static float MEDIUM_TEXT_RATIO=(float)1/33;    //.03
    private static float LARGE_TEXT_RATIO=(float)1/23;     //.04
    private static float SMALL_TEXT_RATIO=(float)1/43;     //.02
    /**
     * Built once at class load with the default locale of that moment, so month names from the MMM
     * and MMMM patterns follow that locale and do not change later in the process.
     */
    private static SimpleDateFormat dateTimeSlash = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat dateTimeSlash12h = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
    private static SimpleDateFormat isoDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
    private static SimpleDateFormat isoDateTime12h = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault());
    private static SimpleDateFormat slashDate = new SimpleDateFormat("MM/dd/yyyy",Locale.getDefault());
    private static SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static SimpleDateFormat dotDateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    private static SimpleDateFormat dotMonthDateTime = new SimpleDateFormat("dd.MMM.yyyy HH:mm", Locale.getDefault());
    private static SimpleDateFormat dashMonthDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
    private static SimpleDateFormat monthDayYear = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());
    private static SimpleDateFormat longMonthDate = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
    private static SimpleDateFormat dotDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    private static SimpleDateFormat slashDateTime12h = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a", Locale.getDefault());
    private static SimpleDateFormat slashDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());


    /**
     * Holds user-defined patterns; formatDate scans it for ids at or above
     * DateFormatLoader.FIRST_ID, and the first entry whose id matches wins.
     */
    public static ArrayList<DateFormatEntry> customFormats;

    /**
     * Ids of 1000 and above look up customFormats, which must be set before such an id is used. An
     * unmatched custom id, like an unknown predefined id, returns "".
     */
    public static String formatDate(Date date, int formatId) {
        // Format does not exist in the predefined formats
        if (formatId >= DateFormatLoader.FIRST_ID) {
            // A new SimpleDateFormat is built for each call from the stored pattern, so a
            // malformed pattern surfaces here as the IllegalArgumentException that
            // SimpleDateFormat throws.
            for (int i = 0; i < customFormats.size(); i++)
                if (customFormats.get(i).getId() == formatId)
                    return new SimpleDateFormat(customFormats.get(i).getPattern(),
                            Locale.getDefault()).format(date);

            // no custom format with this id
            return "";
        }

            // Ids 0 to 13 select the shared formatters declared above; any other id below
            // FIRST_ID, including negative ones, falls to the default branch.
            switch (formatId) {

            case 0:
                return dateTimeSlash.format(date);

            case 1:
                return dateTimeSlash12h.format(date);

            case 2:
                return isoDateTime.format(date);

            case 3:
                return isoDateTime12h.format(date);

            case 4:
                return slashDate.format(date);

            case 5:
                return isoDate.format(date);

                case 6:
                    return dotDateTime.format(date);

                    case 7:
                        return dotMonthDateTime.format(date);

                        case 8:
                            return dashMonthDate.format(date);

                        case 9:
                            return monthDayYear.format(date);

                        case 10:
                            return longMonthDate.format(date);

                        case 11:
                            return dotDate.format(date);

                        case 12:
                            return slashDateTime12h.format(date);

                        case 13:
                            return slashDateTime.format(date);

            default:
                return "";
            }

    }


    /**
     * DateParser turns the stored capture-date string back into a Date so that formatDate can
     * reapply the user's chosen pattern.
     */
    public static Date parseDate(String inputDate) {
        return new DateParser(inputDate).getDate();
    }
    
    public static String formatCoordinates(Location location){
        String coordinates="";
        // Coordinate splits each signed decimal angle into degrees, minutes, milliseconds of arc
        // and a direction letter.
        Coordinate latitude = Coordinate.fromLatitude(location.getLatitude());
        Coordinate longitude = Coordinate.fromLongitude(location.getLongitude());
        
        // Seconds come from milliseconds divided by 1000.0, so 12345 prints as 12.345 and the
        // result reads like degrees°minutes'seconds" followed by the direction.
        coordinates+= latitude.getDegrees()+ "°" +latitude.getMinutes()+"'"+ latitude.getMilliSeconds()/1000.0+ "\"" +latitude.getDirection();
        
        // Two spaces separate latitude from longitude on a single line.
        coordinates+="  ";
        
        coordinates+= longitude.getDegrees()+ "°" +longitude.getMinutes()+"'"+ longitude.getMilliSeconds()/1000.0+ "\"" +longitude.getDirection();
        
        return coordinates;
    }

    // Shrinks the text size until the widest line fits across the image
    private static void fitTextSize(String dateString,Paint p,Bitmap originalImage,PhotoRecord photoRecord,int rotationDegrees){

        // Holds the last measured text height, or the fixed margin, and is the amount kept free at
        // the edge on each pass of the loop.
        int margin=0;

        // The same separator stampPhoto uses when joining GPS and address lines, so the split here
        // yields the same lines that will be drawn.
        String lineSep=System.getProperty("line.separator");
        if (lineSep == null)
            lineSep="\n";

        String[] lines=null;
        
        if (photoRecord.hasExtraText()){
            lines=StringUtils.split(photoRecord.getExtraText(), lineSep,true);
        }

        int targetWidth=0;
        // For 90 and 270 degrees the text runs along the photo's short side: a 4000x3000 photo at
        // 90 degrees gives a target width of 3000.
        if (rotationDegrees==90||rotationDegrees==270){
            targetWidth=originalImage.getHeight();
        }else{
            targetWidth=originalImage.getWidth();
        }
        
        
        // Starting size matches the one stampPhoto would set without autofit; modes other than 0,
        // 1 and 2 use the record's fixed font size.
        if (photoRecord.getTextSizeMode()==0) {
            p.setTextSize(LARGE_TEXT_RATIO * (originalImage.getWidth() + originalImage.getHeight()) / 2f);

        }else if (photoRecord.getTextSizeMode()==1) {
            p.setTextSize(MEDIUM_TEXT_RATIO * (originalImage.getWidth() + originalImage.getHeight()) / 2f);

        } else if (photoRecord.getTextSizeMode()==2) {
            p.setTextSize(SMALL_TEXT_RATIO * (originalImage.getWidth() + originalImage.getHeight()) / 2f);

        }else{
            p.setTextSize(photoRecord.getFontSize());
        }

        // Each pass measures the date and every extra line at the current size and shrinks by 2 px
        // until the widest fits. Below about 5 px it stops trying, so a start of 152.2 px falls to
        // 150.2, 148.2 and so on, and text that never fits is left at 5 px or less.
        while(p.getTextSize()>5){
            TextBounds tb=BitmapUtils.getTextBounds(dateString, p);

            int maxTextHeight=tb.getHeight();
            // An empty date measures as zero height; the height of "A" stands in so the auto
            // margin is never zero.
            if (maxTextHeight==0) {
                maxTextHeight=BitmapUtils.getTextBounds("A", p).getHeight();
            }

            // With auto margin off, the user's fixed margin replaces the text height as the
            // reserved edge space.
            if (!photoRecord.isAutoMargin())
                maxTextHeight=photoRecord.getMargin();


            int maxWidth=tb.getWidth();


            if (lines!=null){
                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    String line=lines[lineIndex];
                    TextBounds b=BitmapUtils.getTextBounds(line, p);
                    maxWidth=Math.max(maxWidth, b.getWidth());
                }
            }

            margin=maxTextHeight;


            // Strictly narrower than the target minus the margin; a line exactly that wide still
            // triggers another shrink.
            if (maxWidth<targetWidth-margin)
                break;

            p.setTextSize(p.getTextSize()-2);


        }
    }


    private static boolean hasLogo(PhotoRecord photoRecord){
        // A logo is drawn only when both the toggle is on and a bitmap is present.
        return photoRecord.isLogoEnabled()&&photoRecord.getLogo()!=null;
    }

    private static boolean hasMapLink(PhotoRecord photoRecord){
        // All three conditions are required: a location, the QR option and GPS enabled.
        return photoRecord.getLocation()!=null&&photoRecord.isQrCodeEnabled()&&photoRecord.isGpsEnabled();
    }

    /**
     * ZXing encodes the link as a square size x size QR matrix that BarcodeEncoder renders into a
     * bitmap. On WriterException the trace is printed and null comes back.
     */
    private static Bitmap createQrCode(String text,int size) {
        MultiFormatWriter writer = new MultiFormatWriter();
        try {
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size);
            BarcodeEncoder encoder = new BarcodeEncoder();
            return encoder.createBitmap(bitMatrix);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }




    /**
     * An ASCII field of the value's full length. Sanselan 0.97's TiffOutputField.create(tag,
     * byteOrder, String) refuses EXIF ASCII tags and writes a count of 1. No NUL is added, as
     * Sanselan would read it back as part of the text.
     */
    private static TiffOutputField createAsciiField(TagInfo tagInfo, int byteOrder, String value) throws ImageWriteException {
        byte[] bytes = TiffConstants.FIELD_TYPE_ASCII.writeData(value, byteOrder);
        return new TiffOutputField(tagInfo, TiffConstants.FIELD_TYPE_ASCII, bytes.length, bytes);
    }

    public static String stampPhoto(Bitmap originalImage, PhotoRecord photoRecord) throws IOException {
        // Style, width and color are reset because the stroke pass at the end of the previous call
        // leaves the shared paint in STROKE style with the stroke color.
        textPaint.setStrokeWidth(1);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);


        textPaint.setTypeface(photoRecord.getTypeface());

        textPaint.setDither(true);
        textPaint.setAntiAlias(true);
        String dateString = "";

        // EXIF orientation to rotation angle
        int rotationDegrees = 0;
        // Any other EXIF orientation leaves 0.
        switch (photoRecord.getOrientation()) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationDegrees = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationDegrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationDegrees = 90;
                break;
            case ExifInterface.ORIENTATION_NORMAL:
                rotationDegrees = 0;
                break;
        }


        // The canvas draws straight into the caller's bitmap, which Android requires to be
        // mutable; the stamped pixels are what get compressed to disk below.
        Canvas c=new Canvas(originalImage);


        // The drawing area, turned with the photo
        int frameHeight=0;
        // Swapping width and height for 90 and 270 degrees means all position math below is done
        // in the upright frame the viewer sees.
        int frameWidth=0;
        if (rotationDegrees==90||rotationDegrees==270){
            frameHeight=originalImage.getWidth();
            frameWidth=originalImage.getHeight();
        }else{
            frameHeight=originalImage.getHeight();
            frameWidth=originalImage.getWidth();
        }



        // The record stores the capture date as a string; it is parsed and reformatted with the
        // chosen id. An unknown id yields "", which the layout code treats as "no date line".
        dateString = DateUtility.formatDate(parseDate(photoRecord.getCaptureDate()),photoRecord.getDateFormat());
        
        Location gpsCoord = photoRecord.getLocation();
        String address = photoRecord.getAddress();
        
        
        Bitmap qrCodeBitmap = null;
        
        // This QR bitmap is built only so its height is known for top-position spacing; it is
        // built again at draw time.
        if (hasMapLink(photoRecord)){
            String link="http://maps.google.com/maps?q="+gpsCoord.getLatitude()+","+gpsCoord.getLongitude();

            // Side is one fifteenth of the mean of the two dimensions: (4000 + 3000) / 15 / 2 =
            // 233.3, truncated to 233 px.
            int targetQrcodeSize=(int)((originalImage.getWidth()+originalImage.getHeight())*(1.0/15)/2);
               
            
            qrCodeBitmap=createQrCode(link, targetQrcodeSize);
        }
        
        String lineSep = System.getProperty("line.separator");
        if (lineSep == null)
            lineSep = "\n";
        
        float stampImageBottomNeeded=0;
        
        
        // The taller of logo and QR decides how far top-position blocks are pushed down to leave
        // room above the text.
        if (hasLogo(photoRecord)&&hasMapLink(photoRecord)){    
            stampImageBottomNeeded=Math.max(photoRecord.getLogo().getHeight(), qrCodeBitmap.getHeight());
        }else if (hasLogo(photoRecord)){
            stampImageBottomNeeded=photoRecord.getLogo().getHeight();
        }else if (hasMapLink(photoRecord)){
            stampImageBottomNeeded=qrCodeBitmap.getHeight();
        }
        
        

        
        if (photoRecord.getTextSizeMode()==0) {
            textPaint.setTextSize(LARGE_TEXT_RATIO * (originalImage.getWidth() + originalImage.getHeight()) / 2f);

        }else if (photoRecord.getTextSizeMode()==1) {
            textPaint.setTextSize(MEDIUM_TEXT_RATIO * (originalImage.getWidth() + originalImage.getHeight()) / 2f);

        } else if (photoRecord.getTextSizeMode()==2) {
            textPaint.setTextSize(SMALL_TEXT_RATIO * (originalImage.getWidth() + originalImage.getHeight()) / 2f);

        }else{
            textPaint.setTextSize(photoRecord.getFontSize());
        }

        
        
        //coordinate
        if (photoRecord.isGpsEnabled()) {
            
            // Field 0 appends latitude and longitude rounded to 5 decimals, separated by two
            // spaces.
            if (CameraSettings.isGpsFieldSelected(0, photoRecord.getGpsFields())) { //Short Coordinates
                if (gpsCoord != null) {

                    String stringToAppend = NumberUtils.formatDecimal(gpsCoord.getLatitude(),5)+ "  " + NumberUtils.formatDecimal(gpsCoord.getLongitude(),5);

                    if (!photoRecord.hasExtraText()) {
                        photoRecord.setExtraText(stringToAppend);
                        photoRecord.setHasExtraText(true);
                    }else{
                        photoRecord.setExtraText(photoRecord.getExtraText()+lineSep+stringToAppend);
                        photoRecord.setHasExtraText(true);
                    }
                }
            }


            // Field 3 appends the degrees-minutes-seconds form built by formatCoordinates.
            if (CameraSettings.isGpsFieldSelected(3, photoRecord.getGpsFields())) {
                if (gpsCoord != null) {

                    String stringToAppend = formatCoordinates(gpsCoord);
                    
                    if (!photoRecord.hasExtraText()) {
                        photoRecord.setExtraText(stringToAppend);
                        photoRecord.setHasExtraText(true);
                    }else{
                        photoRecord.setExtraText(photoRecord.getExtraText()+lineSep+stringToAppend);
                        photoRecord.setHasExtraText(true);
                    }
                }   
            }
            
            
            // Any one of fields 1, 5, 6, 7, 8, 9 or 10 adds the address once. It is skipped when
            // the address is empty or matches either of the two "not available" resource strings.
            if ((CameraSettings.isGpsFieldSelected(6, photoRecord.getGpsFields())||(CameraSettings.isGpsFieldSelected(1, photoRecord.getGpsFields()))||(CameraSettings.isGpsFieldSelected(5,photoRecord.getGpsFields()))||(CameraSettings.isGpsFieldSelected(9, photoRecord.getGpsFields()))||(CameraSettings.isGpsFieldSelected(10, photoRecord.getGpsFields()))||(CameraSettings.isGpsFieldSelected(8, photoRecord.getGpsFields()))||(CameraSettings.isGpsFieldSelected(7, photoRecord.getGpsFields()))) &&
                    
                !StringUtils.isNullOrEmpty(address)&&
                !address.equals(ResourceStrings.getString(R.string.city_name_unavailable))&&
                !address.equals(ResourceStrings.getString(R.string.gps_not_available))) {


                if (!photoRecord.hasExtraText()){
                    photoRecord.setExtraText(address);
                    photoRecord.setHasExtraText(true);
                }else{
                    photoRecord.setExtraText(photoRecord.getExtraText()+lineSep+address);
                    photoRecord.setHasExtraText(true);
                }
            }
            
            
        }
        
        
        
        String[] lines=null;

        float lineX[] = null;
        float lineY[] = null;

        
        if (photoRecord.hasExtraText()){
            // Extra text is split on the platform line separator; each line gets its own x and
            // baseline slot.
            lines=StringUtils.split(photoRecord.getExtraText(), lineSep,true);

            if (lines!=null){
                lineX=new float[lines.length];
                lineY=new float[lines.length];
            }
        }
        
        
        
        // With autofit the size is shrunk against the frame width, now including the GPS and
        // address lines just appended; otherwise the mode ratio or fixed font size applies.
        if (photoRecord.isAutoFitText()){
            fitTextSize(dateString, textPaint, originalImage,photoRecord,rotationDegrees);
        }else{
            if (photoRecord.getTextSizeMode()==0) {
                textPaint.setTextSize(LARGE_TEXT_RATIO * (originalImage.getWidth() + originalImage.getHeight()) / 2f);

            }else if (photoRecord.getTextSizeMode()==1) {
                textPaint.setTextSize(MEDIUM_TEXT_RATIO * (originalImage.getWidth() + originalImage.getHeight()) / 2f);

            }else if (photoRecord.getTextSizeMode()==2) {
                textPaint.setTextSize(SMALL_TEXT_RATIO * (originalImage.getWidth() + originalImage.getHeight()) / 2f);

            }else{
                textPaint.setTextSize(photoRecord.getFontSize());
            }
        }

        
        // Fill color is set only after fitting, because fitTextSize measures and never draws.
        textPaint.setColor(photoRecord.getFontColor());

        // The date's bounds give the width used to right-align or centre it, and the height used
        // for the auto margin and line spacing.
        TextBounds b=BitmapUtils.getTextBounds(dateString, textPaint);

        int lineTextHeight=b.getHeight();
        
        if (lineTextHeight==0) {
            lineTextHeight=BitmapUtils.getTextBounds("A", textPaint).getHeight();
        }
        
        // Auto margin equals the date's text height, so the gap from the frame edges scales with
        // the font.
        int margin;
        if (!photoRecord.isAutoMargin())
            margin=photoRecord.getMargin();
        else
            margin=lineTextHeight;
        
        
        int maxWidth=b.getWidth();
    
        
        
        // Only a position code outside 0 to 5 keeps these defaults; every known position
        // overwrites x and y.
        int x=originalImage.getWidth()-20;
        int y=originalImage.getHeight()-lineTextHeight-20;
        
        int numOfLines=0;
        float ty=0;
        
        
        if (photoRecord.hasExtraText()){
            lines=StringUtils.split(photoRecord.getExtraText(), lineSep,true);
            if (lines!=null){
                lineX=new float[lines.length];
                lineY=new float[lines.length];
            }
        }
        
        // Position 0, bottom-left: the date baseline sits one margin above the frame bottom. With
        // frame height 3000, margin 100 and 100 px lines, the date lands at 2900 and two extra
        // lines at 2785 and 2670.
        if (photoRecord.getPosition()==0){

            y=frameHeight-margin;

            float lineStartY=y;
            float lineBaseline=lineStartY;
            if (lines!=null){
                numOfLines=lines.length;


                // Extra lines stack upward from the date baseline, each 1.15 times its own height
                // above the previous one. The first line takes the date's baseline only when the
                // date string is empty.
                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    String line=lines[lineIndex];
                    TextBounds lineBounds=BitmapUtils.getTextBounds(line, textPaint);
                    lineTextHeight=lineBounds.getHeight();

                    if (lineIndex==0&&dateString.isEmpty()){
                        lineBaseline=lineStartY;
                    }else{
                        lineBaseline-=lineTextHeight*1.15f;
                    }

                    lineX[lineIndex]=margin;
                    lineY[lineIndex]=lineBaseline;

                }


            }

            // The date starts one margin from the left edge, the same x as every extra line.
            x=margin;
            
        }else if (photoRecord.getPosition()==1){

            // Position 1, bottom-right: the date and each line are aligned on their own right
            // edges. With frame width 4000, margin 100 and a 1200 px date, x is 2700, and a 900 px
            // line starts at 3000.
            int lineRight=frameWidth-margin;
            x=lineRight-maxWidth;
            y=frameHeight-margin;

            float lineStartY=y;
            float lineBaseline=lineStartY;
            if (lines!=null){
                numOfLines=lines.length;

                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    String line=lines[lineIndex];
                    TextBounds lineBounds=BitmapUtils.getTextBounds(line, textPaint);
                    lineTextHeight=lineBounds.getHeight();

                    if (lineIndex==0&&dateString.isEmpty()){
                        lineBaseline=lineStartY;
                    }else{
                        lineBaseline-=lineTextHeight*1.15f;
                    }

                    lineX[lineIndex]=lineRight-lineBounds.getWidth();
                    lineY[lineIndex]=lineBaseline;

                }


            }
                        
        }else if (photoRecord.getPosition()==3){

            int lineRight=frameWidth-margin;
            x=lineRight-maxWidth;
            y=frameHeight-margin;

            float lineStartY=y;
            float lineBaseline=lineStartY;
            if (lines!=null){
                numOfLines=lines.length;


                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    String line=lines[lineIndex];
                    TextBounds lineBounds=BitmapUtils.getTextBounds(line, textPaint);
                    lineTextHeight=lineBounds.getHeight();

                    if (lineIndex==0&&dateString.isEmpty()){
                        lineBaseline=lineStartY;
                    }else{
                        lineBaseline-=lineTextHeight*1.15f;
                    }

                    lineX[lineIndex]=lineRight-lineBounds.getWidth();
                    lineY[lineIndex]=lineBaseline;

                }


            }

            // top positions: move the block up, leaving room for the logo or QR code above it
            if (dateString.isEmpty()){
                // Top positions (2, 3, 5) lift the whole block so its topmost line sits one margin
                // below the top edge, then push it down by the logo or QR height. Example with
                // frame height 3000, margin 100, line height 100, two extra lines and a date: ty = -(3000
                // - 200 - 345 + 15) = -2470, so the date baseline moves from 2900 to 430, the
                // extra lines sit at 315 and 200, and the top line's top lands at 100.
                // lineTextHeight here is the height of the last extra line measured, not of
                // the date.
                ty=-(frameHeight-margin*2-lineTextHeight*1.15f*numOfLines)+stampImageBottomNeeded;
            }else{
                ty=-(frameHeight-margin*2-lineTextHeight*1.15f*(numOfLines+1)+lineTextHeight*0.15f)+stampImageBottomNeeded;
            }


        }else if (photoRecord.getPosition()==2){

            y=frameHeight-margin;

            float lineStartY=y;
            float lineBaseline=lineStartY;
            if (lines!=null){
                numOfLines=lines.length;


                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    String line=lines[lineIndex];
                    TextBounds lineBounds=BitmapUtils.getTextBounds(line, textPaint);
                    lineTextHeight=lineBounds.getHeight();

                    if (lineIndex==0&&dateString.isEmpty()){
                        lineBaseline=lineStartY;
                    }else{
                        lineBaseline-=lineTextHeight*1.15f;
                    }

                    lineX[lineIndex]=margin;
                    lineY[lineIndex]=lineBaseline;

                }


            }

            if (dateString.isEmpty()){
                ty=-(frameHeight-margin*2-lineTextHeight*1.15f*numOfLines)+stampImageBottomNeeded;
            }else{
                ty=-(frameHeight-margin*2-lineTextHeight*1.15f*(numOfLines+1)+lineTextHeight*0.15f)+stampImageBottomNeeded;
            }

            x=margin;
            
        

        }else if (photoRecord.getPosition()==5){

            // Position 5, top-centre: integer halving centres each line, so a 1201 px date in a
            // 4000 px frame starts at 2000 - 600 = 1400.
            int lineCenter=frameWidth/2;
            x=lineCenter-maxWidth/2;
            y=frameHeight-margin;

            float lineStartY=y;
            float lineBaseline=lineStartY;
            if (lines!=null){
                numOfLines=lines.length;


                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    String line=lines[lineIndex];
                    TextBounds lineBounds=BitmapUtils.getTextBounds(line, textPaint);
                    lineTextHeight=lineBounds.getHeight();

                    if (lineIndex==0&&dateString.isEmpty()){
                        lineBaseline=lineStartY;
                    }else{
                        lineBaseline-=lineTextHeight*1.15f;
                    }

                    lineX[lineIndex]=lineCenter-lineBounds.getWidth()/2;
                    lineY[lineIndex]=lineBaseline;

                }


            }

            if (dateString.isEmpty()){
                ty=-(frameHeight-margin*2-lineTextHeight*1.15f*numOfLines)+stampImageBottomNeeded;
            }else{
                ty=-(frameHeight-margin*2-lineTextHeight*1.15f*(numOfLines+1)+lineTextHeight*0.15f)+stampImageBottomNeeded;
            }
            
            
        }else if (photoRecord.getPosition()==4){

            // Position 4, bottom-centre: centred like position 5, but ty stays 0, so the block
            // keeps its bottom placement.
            int lineCenter=frameWidth/2;
            x=lineCenter-maxWidth/2;
            y=frameHeight-margin;

            float lineStartY=y;
            float lineBaseline=lineStartY;
            if (lines!=null){
                numOfLines=lines.length;

                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    String line=lines[lineIndex];
                    TextBounds lineBounds=BitmapUtils.getTextBounds(line, textPaint);
                    lineTextHeight=lineBounds.getHeight();

                    if (lineIndex==0&&dateString.isEmpty()){
                        lineBaseline=lineStartY;
                    }else{
                        lineBaseline-=lineTextHeight*1.15f;
                    }

                    lineX[lineIndex]=lineCenter-lineBounds.getWidth()/2;
                    lineY[lineIndex]=lineBaseline;

                }


            }

        }
        
        

        // In a 90 or 270 degree turn the upright frame is offset from the bitmap's origin by half
        // the size difference. For 4000x3000, tx = 500 and ty gains -500, which maps frame (0,0)
        // to where the rotated 3000x4000 frame starts on the canvas.
        float tx =0;

        if (rotationDegrees==90 ||rotationDegrees==270){
            tx+=(originalImage.getWidth()-originalImage.getHeight())/2;
            ty+=(-(originalImage.getWidth()-originalImage.getHeight())/2);
        }
        
        
        // The date's frame position plus the shift, truncated to whole pixels for drawing.
        int modX=(int)(x+tx);
        int modY=(int)(y+ty);
        



        // numOfLines equals the line count for positions 0 to 5; for any other position it stays
        // 0, and the lines keep unshifted coordinates.
        if (lines!=null){
            for (int i=0;i<numOfLines;i++){
                lineX[i]+=tx;
                
                lineY[i]+=ty;
                
                
            }

        }

        // The canvas turns opposite to the EXIF rotation about the bitmap centre, so text laid out
        // in the upright frame reads correctly once a viewer applies the orientation. Every draw
        // call after this uses the turned canvas.
        if (rotationDegrees>0)
            c.rotate(-rotationDegrees, originalImage.getWidth()/2, originalImage.getHeight()/2);
                
        // The fill pass comes first, so the optional stroke pass below draws its outline over the
        // filled glyphs at the same positions.
        if (lines!=null){
            for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                String line=lines[lineIndex];
                c.drawText(line, lineX[lineIndex], lineY[lineIndex], textPaint);
                
            }
        }
        
        
        c.drawText(dateString, modX, modY, textPaint);
        
        // The paint is switched to STROKE with the record's width and color, and this state stays
        // on the shared paint until the next call resets it.
        if (photoRecord.isStrokeEnabled()){
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(photoRecord.getStrokeWidth());
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setStrokeCap(Paint.Cap.ROUND);
            textPaint.setColor(photoRecord.getStrokeColor());
            
            if (lines!=null){
                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                    String line=lines[lineIndex];
                    c.drawText(line, lineX[lineIndex], lineY[lineIndex], textPaint);
                    
                }
            }
            
            
            c.drawText(dateString, modX, modY, textPaint);    
        }


        // The logo sits above the block's topmost line, the last entry in lineY, one line spacing
        // higher. With a top baseline of 2670, 100 px lines and a 300 px logo, logoTop is 2670 -
        // 115 - 300 = 2255. lineTextHeight is the height of the last extra line measured, or the
        // date's height when there are none.
        if(hasLogo(photoRecord)) {
            // Logo goes above the text block
            Bitmap logo=photoRecord.getLogo();
            float logoTop=0;

            if (lineY!=null) {
                logoTop=lineY[lineY.length-1]-lineTextHeight*1.15f - logo.getHeight();
            }else if (dateString.isEmpty()){
                logoTop=modY-logo.getHeight();
            }else{
                logoTop=modY-lineTextHeight*1.15f-logo.getHeight();
            }

            // Left positions 0 and 2 reuse the date's shifted x. Right positions put the logo's
            // right edge one margin in from the frame edge, and centre positions centre it; tx is
            // added because these values come from frame coordinates.
            float logoLeft=modX;

            if (photoRecord.getPosition()!=0&&photoRecord.getPosition()!=2){
                if (photoRecord.getPosition()==1||photoRecord.getPosition()==3){
                    logoLeft=frameWidth-margin-logo.getWidth()+tx;
                }else if (photoRecord.getPosition()==5||photoRecord.getPosition()==4){
                    logoLeft=frameWidth/2-logo.getWidth()/2+tx;
                }else {
                    logoLeft=0;
                }
            }



            c.drawBitmap(logo, logoLeft, logoTop, textPaint);


            // hasMapLink already requires GPS, so the second check never narrows the result; the
            // QR code is rebuilt here at the same size as before.
            if (hasMapLink(photoRecord)&&photoRecord.isGpsEnabled()) {
                // QR code beside the logo, bottom edges aligned
                String link = "http://maps.google.com/maps?q=" + gpsCoord.getLatitude() + "," + gpsCoord.getLongitude();

                int targetQrcodeSize = (int) ((originalImage.getWidth() + originalImage.getHeight()) * (1.0 / 15) / 2);

                qrCodeBitmap = createQrCode(link, targetQrcodeSize);

                if (photoRecord.getPosition() == 0 || photoRecord.getPosition() == 2 || photoRecord.getPosition() == 5 || photoRecord.getPosition() == 4) {
                    // For left and centre positions the QR goes one margin to the right of the
                    // logo; adding the logo's height aligns the bottoms, so a 233 px code next to
                    // a 300 px logo at 2255 has its top at 2322.
                    float qrCodeLeft = logoLeft + logo.getWidth() + margin;
                    float qrCodeTop = logoTop - qrCodeBitmap.getHeight() + logo.getHeight();
                    c.drawBitmap(qrCodeBitmap, qrCodeLeft, qrCodeTop, textPaint);
                } else if (photoRecord.getPosition() == 1 || photoRecord.getPosition() == 3) {
                    // For right-aligned positions the QR code goes one margin to the left of the
                    // logo, so the pair stays inside the right margin.
                    float qrCodeLeft = logoLeft - qrCodeBitmap.getWidth() - margin;
                    float qrCodeTop = logoTop - qrCodeBitmap.getHeight() + logo.getHeight();
                    c.drawBitmap(qrCodeBitmap, qrCodeLeft, qrCodeTop, textPaint);
                }
            }

        }else if (hasMapLink(photoRecord)){

            // Without a logo the QR code takes the logo's place, using the same vertical and
            // horizontal placement rules.
            String link="http://maps.google.com/maps?q="+gpsCoord.getLatitude()+","+gpsCoord.getLongitude();

            int targetQrcodeSize=(int)((originalImage.getWidth()+originalImage.getHeight())*(1.0/15)/2);


            qrCodeBitmap=createQrCode(link, targetQrcodeSize);

            float qrCodeTop=0;



            if (lineY!=null) {
                qrCodeTop=lineY[lineY.length-1]-lineTextHeight*1.15f - qrCodeBitmap.getHeight();
            }else if (dateString.isEmpty()){
                qrCodeTop=modY-qrCodeBitmap.getHeight();
            }else{
                qrCodeTop=modY-lineTextHeight*1.15f-qrCodeBitmap.getHeight();
            }


            float qrCodeLeft=modX;

            if (photoRecord.getPosition()!=0&&photoRecord.getPosition()!=2){
                if (photoRecord.getPosition()==1||photoRecord.getPosition()==3){
                    qrCodeLeft=frameWidth-margin-qrCodeBitmap.getWidth()+tx;
                }else if (photoRecord.getPosition()==5||photoRecord.getPosition()==4){
                    qrCodeLeft=frameWidth/2-qrCodeBitmap.getWidth()/2+tx;
                }else {
                    qrCodeLeft=0;
                }
            }


            c.drawBitmap(qrCodeBitmap, qrCodeLeft, qrCodeTop, textPaint);

        }
        
        
        
        // The stamped bitmap overwrites the file at the record's path as JPEG at quality 95; a
        // failure here propagates as IOException, before any metadata work begins.
        File file = new File(photoRecord.getFilePath());
        
        try (OutputStream fOut = new FileOutputStream(file)) {

            originalImage.compress(Bitmap.CompressFormat.JPEG, 95, fOut);

            fOut.flush();
        }

        // The caller's bitmap is recycled here and cannot be drawn or reused after stampPhoto
        // returns.
        if (!originalImage.isRecycled())
            originalImage.recycle();

        OutputStream os = null;
        
        
        boolean isOrientationModified=false;
        
        // Copy meta-data 
        File jpegFile = new File(photoRecord.getFilePath());
        // The rewritten JPEG goes to a sibling path ending in "temp.jpg", because Sanselan streams
        // the new file while still reading the old one.
        File tempFile = new File(photoRecord.getFilePath() + "temp.jpg");
        try {
            // Metadata is read back from the file just written; when no EXIF block is found, an
            // empty output set is started so the fields below can still be added.
            JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(jpegFile);
            
            TiffOutputSet outputSet = null;
            // Obtain the EXIF segment of the current JPEG
            if (null != jpegMetadata) {
                TiffImageMetadata exif = jpegMetadata.getExif();
                if (null != exif) {
                    outputSet = exif.getOutputSet();
                }
            }

            if (null == outputSet) {
                outputSet = new TiffOutputSet();
            }

            // Make sure the date and time is included in the meta-data 
            TiffOutputField dateTimeOriginalField = createAsciiField(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL,
                    outputSet.byteOrder, photoRecord.getCaptureDate());

            
            
            TiffOutputDirectory exifDirectory= outputSet.getOrCreateExifDirectory();
            
            
            // Removing before adding leaves exactly one copy of the tag in the EXIF directory.
            exifDirectory.removeField(TiffConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
            
            
            
                                                         
            // Add field 
            exifDirectory.add(dateTimeOriginalField);
            


            // Orientation belongs in the first directory (IFD0), where ExifInterface reads it below;
            // written elsewhere, it reads as missing and ExifInterface's rewrite drops the text.
            outputSet.getOrCreateRootDirectory().removeField(TiffConstants.TIFF_TAG_ORIENTATION);
            // The record's EXIF orientation code, the same one that chose the drawing rotation, is
            // written as given.
            outputSet.getOrCreateRootDirectory().add(TiffOutputField.create(TiffConstants.TIFF_TAG_ORIENTATION, outputSet.byteOrder, photoRecord.getOrientation()));

            // The description comes from CameraSettings' extra text, not the record's, so the GPS
            // and address lines appended above are not part of it.
            if (photoRecord.hasExtraText()&&!StringUtils.isNullOrEmpty(CameraSettings.getExtraText())){

                exifDirectory.removeField(TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION);
                exifDirectory.add(createAsciiField(TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION, outputSet.byteOrder, CameraSettings.getExtraText()));
            }

            if (photoRecord.isGpsEnabled()&&gpsCoord!=null){
                // Sanselan's setGPSInDegrees takes longitude first, then latitude, which is the
                // order passed here.
                outputSet.setGPSInDegrees(gpsCoord.getLongitude(),gpsCoord.getLatitude());
            }
            // Buffered stream receiving the lossless rewrite; the original compressed image data
            // is copied while the EXIF segment is replaced.
            os = new FileOutputStream(tempFile);
            os = new BufferedOutputStream(os);

            new ExifRewriter().updateExifMetadataLossless(jpegFile, os, outputSet);

            os.close();
            // Cleared after closing so the finally block does not close the stream a second time.
            os = null;
            
            // Deleting and renaming puts the rewritten file at the original path, where
            // ExifInterface and the copy step read it.
            jpegFile.delete();
            
            tempFile.renameTo(jpegFile);        
    

            // Orientation is read again through ExifInterface; when it is missing or differs from
            // the record, it is set and saved. saveAttributes runs only in that case, so the file
            // is rewritten no more than necessary.
            ExifInterface exif=new ExifInterface(photoRecord.getFilePath());

            String originalOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            if (StringUtils.isNullOrEmpty(originalOrientation)||photoRecord.getOrientation() !=Integer.parseInt(originalOrientation)){
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+photoRecord.getOrientation());

                isOrientationModified=true;
            }

        
            if (isOrientationModified){
                exif.saveAttributes();
            }
        
            // In document mode the finished JPEG is copied in 1 KB chunks into the DocumentFile's
            // URI, and then the local file is deleted.
            if (photoRecord.isSaveToDocument()) {
            
                DocumentFile outFile = photoRecord.getOutputDocument();
            
                try (OutputStream oStream = photoRecord.getContentResolver().openOutputStream(outFile.getUri());
                     InputStream iStream = new FileInputStream(new File(photoRecord.getFilePath()))) {

                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = iStream.read(buffer)) > 0) {
                        oStream.write(buffer, 0, length);
                    }
                }
                new File(photoRecord.getFilePath()).delete();


                // The returned path joins the photo directory and document name, collapsing a
                // doubled slash: a directory ending in "/" gives "dir//name", which becomes
                // "dir/name".
                String uriPath=CameraSettings.getPhotoDirectory()+"/"+outFile.getName();
                uriPath=uriPath.replace("//", "/");

                return uriPath;
            }else{
                // In file mode the caller gets the local path that now holds the stamped,
                // re-tagged JPEG.
                return photoRecord.getFilePath();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            // Closes the rewrite stream when an exception struck before its normal close; close
            // errors are ignored.
            if (os != null) {
                try { os.close(); } catch (IOException e) {}
            }
        }

    }
    
    
}
