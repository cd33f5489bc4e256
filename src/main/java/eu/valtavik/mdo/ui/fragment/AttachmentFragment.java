/*
 * Shows a fragment's attachments as one icon per file category and opens the matching attachments
 * when an icon is tapped. initAttachments stores the list and sorts each attachment by its content
 * type into audio/video, image, Word, PDF, PowerPoint, text or spreadsheet. For each category it
 * finds, it reveals that category's button and sets its count. When tapped, each button's listener
 * filters the stored list again and hands the result to the hosting AttachmentActivity. The
 * private helpers turn an attachment into a Bookmark with a view intent, then write, delete or
 * look up that bookmark in the local database under the current worker's id. The fragment's view
 * must exist before initAttachments is called, and the host must be an AttachmentActivity for any
 * tap to work.
 */
package eu.valtavik.mdo.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.valtavik.mdo.R;
import eu.valtavik.mdo.auth.AuthenticationManager;
import eu.valtavik.mdo.data.Attachment;
import eu.valtavik.mdo.data.Bookmark;
import eu.valtavik.mdo.database.MdoDatabaseHelper;
import eu.valtavik.mdo.database.MdoDatabaseQueryHelper;
import eu.valtavik.mdo.ui.activity.AttachmentActivity;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/*
 * Fragment for providing standard attachment representation.
 */
public class AttachmentFragment extends Fragment
{

    /**
     * Protected, so subclasses can keep the inflated root here; initAttachments does not read it
     * and looks its buttons up through getView() instead.
     */
    protected View rootView_m;
    /**
     * Starts as an empty list, so a tap before initAttachments finds nothing. initAttachments
     * replaces the reference with the caller's list, and every click listener reads this field
     * when tapped, so it filters whatever list was stored last.
     */
    protected List<Attachment> attachments_m = new ArrayList<Attachment>();

    /**
     * Must run after the view is created: with no view, the loop stops at its first attachment and
     * no button is shown. Buttons for categories with no attachments are left as the layout
     * defines them.
     */
    public void initAttachments( List<Attachment> atts )
    {
        attachments_m = atts;

        // All counters start at zero.
        int excelCount = 0;
        int txtCount = 0;
        int pptCount = 0;
        int pdfCount = 0;
        int wordCount = 0;
        int imageCount = 0;
        int audioCount = 0;

        // Setup icons with attachment type and number of attachment as number
        for ( Attachment att : attachments_m ) {
            // String.matches must match the whole string, so the branch depends on the full type.
            // An attachment whose type fits none of the patterns below, such as application/zip,
            // gets no button and is left out of every tap list.
            final String mime = att.getContentType();

            View rootView = getView();

            // break, not continue: a missing view ends the loop for every remaining attachment,
            // not only this one.
            if ( rootView == null ) {
                break;
            }

            View ib;
            // Branches are tried top to bottom and the first match wins, so audio and video share
            // one button. The filter in each listener repeats the same patterns as its branch.
            if ( mime.matches( "audio/.*" ) || mime.matches( "video/.*" ) ) {
                ib = rootView.findViewById( R.id.mimeButtonAudio );
                TextView countLabel = (TextView) ib.findViewById( R.id.attachmentIconNumberLabel );
                // The count is raised and written on every match, so the label ends at the
                // category total; with three audio files it reads 1, then 2, then 3.
                audioCount++;
                countLabel.setText( Integer.toString( audioCount, 10 ) );
                ib.setVisibility( View.VISIBLE );
                // A new listener is set on each match and replaces the previous one. All of them
                // behave alike, since they filter attachments_m when tapped rather than capturing
                // the loop's attachment.
                ib.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        // Filtering happens at tap time. The list then goes to the host, which
                        // must be an AttachmentActivity or the cast throws ClassCastException.
                        List<Attachment> attList = new ArrayList<Attachment>();
                        for ( Attachment a : attachments_m ) {
                            if ( a.getContentType().matches( "audio/.*" ) ||
                                    a.getContentType().matches( "video/.*" ) ) {
                                attList.add( a );
                            }
                        }

                        ((AttachmentActivity) getActivity()).openAttachments( attList );
                    }
                } );

            }
            else if ( mime.matches( "image/.*" ) ) {
                // Image buttons show a fixed placeholder drawable, not previews of the images.
                ib = rootView.findViewById( R.id.mimeButtonImage );
                ImageView icon = (ImageView) ib.findViewById( R.id.attachmentIconImage );
                icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_thumbnail_placeholder ) );
                TextView countLabel = (TextView) ib.findViewById( R.id.attachmentIconNumberLabel );
                imageCount++;
                countLabel.setText( Integer.toString( imageCount, 10 ) );
                ib.setVisibility( View.VISIBLE );
                ib.setOnClickListener( new View.OnClickListener() {
                    @SuppressLint("HandlerLeak")
                    @Override
                    public void onClick( View v )
                    {
                        List<Attachment> attList = new ArrayList<Attachment>();
                        for ( Attachment a : attachments_m ) {
                            if ( a.getContentType().matches( "image/.*" ) ) {
                                attList.add( a );
                            }
                        }

                        // Created inside onClick on the main thread, so handleMessage runs on the
                        // main looper. It expects the message's data bundle to hold file paths
                        // under the key "files" and opens each one through viewFile.
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage( Message msg )
                            {
                                String[] fileNames = msg.getData().getStringArray( "files" );
                                for ( int i = 0; i < fileNames.length; i++ ) {
                                    ((AttachmentActivity) getActivity()).viewFile( new File( fileNames[i] ) );
                                }
                            }
                        };
                        ((AttachmentActivity) getActivity()).openAttachments( attList, handler );
                    }
                } );

            }
            else if ( mime.matches( "application/(vnd\\.)?ms-?word.*" ) ||
                    mime.matches( "application/vnd\\.openxmlformats-officedocument.wordprocessingml.*" ) ) {
                // Covers the older Word types, such as application/msword, and the Office Open XML
                // word-processing family, for example
                // application/vnd.openxmlformats-officedocument.wordprocessingml.document.
                ib = rootView.findViewById( R.id.mimeButtonDoc );
                ImageView icon = (ImageView) ib.findViewById( R.id.attachmentIconImage );
                icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_mime_doc ) );
                TextView countLabel = (TextView) ib.findViewById( R.id.attachmentIconNumberLabel );
                wordCount++;
                countLabel.setText( Integer.toString( wordCount, 10 ) );
                ib.setVisibility( View.VISIBLE );
                ib.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        List<Attachment> attList = new ArrayList<Attachment>();
                        for ( Attachment a : attachments_m ) {
                            if ( a.getContentType().matches( "application/(vnd\\.)?ms-?word.*" ) ||
                                    a.getContentType()
                                            .matches( "application/vnd\\.openxmlformats-officedocument.wordprocessingml.*" ) ) {
                                attList.add( a );
                            }
                        }
                        ((AttachmentActivity) getActivity()).openAttachments( attList );
                    }
                } );

            }
            else if ( mime.matches( "application/pdf" ) ) {
                // The PDF pattern has no wildcard, so only the exact type application/pdf lands
                // here; a type with parameters appended matches no branch.
                ib = rootView.findViewById( R.id.mimeButtonPdf );
                ImageView icon = (ImageView) ib.findViewById( R.id.attachmentIconImage );
                icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_mime_pdf ) );
                TextView countLabel = (TextView) ib.findViewById( R.id.attachmentIconNumberLabel );
                pdfCount++;
                countLabel.setText( Integer.toString( pdfCount, 10 ) );
                ib.setVisibility( View.VISIBLE );
                ib.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        List<Attachment> attList = new ArrayList<Attachment>();
                        for ( Attachment a : attachments_m ) {
                            if ( a.getContentType().matches( "application/pdf" ) ) {
                                attList.add( a );
                            }
                        }
                        ((AttachmentActivity) getActivity()).openAttachments( attList );
                    }
                } );

            }
            else if ( mime.matches( "application/vnd\\.ms-?powerpoint.*" ) ||
                    mime.matches( "application/vnd\\.openxmlformats-officedocument\\.presentationml.*" ) ) {
                // Covers application/vnd.ms-powerpoint, its hyphenless spelling through the
                // optional hyphen, and the Office Open XML presentationml types.
                ib = rootView.findViewById( R.id.mimeButtonPpt );
                ImageView icon = (ImageView) ib.findViewById( R.id.attachmentIconImage );
                icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_mime_ppt ) );
                TextView countLabel = (TextView) ib.findViewById( R.id.attachmentIconNumberLabel );
                pptCount++;
                countLabel.setText( Integer.toString( pptCount, 10 ) );
                ib.setVisibility( View.VISIBLE );
                ib.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        List<Attachment> attList = new ArrayList<Attachment>();
                        for ( Attachment a : attachments_m ) {
                            if ( a.getContentType().matches( "application/vnd\\.ms-?powerpoint.*" ) ||
                                    a.getContentType()
                                            .matches( "application/vnd\\.openxmlformats-officedocument\\.presentationml.*" ) ) {
                                attList.add( a );
                            }
                        }
                        ((AttachmentActivity) getActivity()).openAttachments( attList );
                    }
                } );

            }
            else if ( mime.matches( "text/.*" ) ) {
                // Any text subtype, text/plain or text/html alike, is grouped under the text
                // button.
                ib = rootView.findViewById( R.id.mimeButtonText );
                ImageView icon = (ImageView) ib.findViewById( R.id.attachmentIconImage );
                icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_mime_text ) );
                TextView countLabel = (TextView) ib.findViewById( R.id.attachmentIconNumberLabel );
                txtCount++;
                countLabel.setText( Integer.toString( txtCount, 10 ) );
                ib.setVisibility( View.VISIBLE );
                ib.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        List<Attachment> attList = new ArrayList<Attachment>();
                        for ( Attachment a : attachments_m) {
                            if ( a.getContentType().matches( "text/.*" ) ) {
                                attList.add( a );
                            }
                        }
                        ((AttachmentActivity) getActivity()).openAttachments( attList );
                    }
                } );

            }
            else if ( mime.matches( "application/vnd\\.ms-?excel.*" ) ||
                    mime.matches( "application/vnd\\.openxmlformats-officedocument\\.spreadsheetml.*" ) ) {
                // Spreadsheet is the last branch tried. The optional hyphen also accepts
                // application/vnd.msexcel alongside the spreadsheetml types.
                ib = rootView.findViewById( R.id.mimeButtonXls );
                ImageView icon = (ImageView) ib.findViewById( R.id.attachmentIconImage );
                icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_mime_xls ) );
                TextView countLabel = (TextView) ib.findViewById( R.id.attachmentIconNumberLabel );
                excelCount++;
                countLabel.setText( Integer.toString( excelCount, 10 ) );
                ib.setVisibility( View.VISIBLE );
                ib.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        List<Attachment> attList = new ArrayList<Attachment>();
                        for ( Attachment a : attachments_m ) {
                            if ( a.getContentType().matches( "application/vnd\\.ms-?excel.*" ) ||
                                    a.getContentType()
                                            .matches( "application/vnd\\.openxmlformats-officedocument\\.spreadsheetml.*" ) ) {
                                attList.add( a );
                            }
                        }
                        ((AttachmentActivity) getActivity()).openAttachments( attList );
                    }
                } );

            }
        }
    }

    /**
     * Builds the same fields from a given attachment on every call, so bookmarkAttachment,
     * unbookmarkAttachment and isAttachmentBookmarked all pass matching bookmarks to the query
     * helper. The name is the file name and arenaId_m is fixed at 0.
     */
    private Bookmark attachmentToBookmark( Attachment att )
    {
        Bookmark bm = new Bookmark();
        bm.type_m = Bookmark.TYPE_BOOKMARK;
        bm.ownerType_m = Bookmark.OWNER_TYPE_ATTACHMENT;
        bm.setIntent( getAttachmentLaunchIntent( att ) );
        bm.setName( att.getFileName() );
        bm.arenaId_m = 0;

        return bm;
    }

    /**
     * Joins the attachment's directory and file name with a slash and sets that file URI as a view
     * intent's data; for example, path /data/files and name a.pdf give /data/files/a.pdf.
     */
    private Intent getAttachmentLaunchIntent( Attachment att )
    {
        File file = new File( att.getFilePath() + "/" + att.getFileName() );
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_VIEW );

        // The type comes from the JDK's file name map by extension, not from the attachment's
        // stored content type. It is null when the map knows no type for the name.
        final FileNameMap fMap = URLConnection.getFileNameMap();
        final String mimeType = fMap.getContentTypeFor( file.getAbsolutePath() );

        intent.setDataAndType( Uri.fromFile( file ), mimeType );

        return intent;
    }

    @SuppressWarnings("unused")
    private void bookmarkAttachment( Attachment att )
    {
        // Needs the fragment to be attached, since getActivity() supplies the context for the
        // helpers and the toast.
        Context appContext = getActivity().getApplicationContext();

        AuthenticationManager auth = new AuthenticationManager( appContext );

        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( appContext );
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The bookmark is written with the worker id from AuthenticationManager, and the helper is
        // closed once the write returns.
        MdoDatabaseQueryHelper.writeBookmark( attachmentToBookmark( att ),
                auth.getWorkerId(), db );
        dbHelper.close();

        Toast.makeText( getActivity(), "Attachment bookmarked.", Toast.LENGTH_LONG ).show();
    }

    @SuppressWarnings("unused")
    private void unbookmarkAttachment( Attachment att )
    {
        Context appContext = getActivity().getApplicationContext();

        AuthenticationManager auth = new AuthenticationManager( appContext );

        // Rebuilt from the attachment rather than loaded, so removal relies on the rebuilt fields
        // matching the ones bookmarkAttachment wrote.
        Bookmark bm = attachmentToBookmark( att );

        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( appContext );
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        MdoDatabaseQueryHelper.unBookmark( bm, auth.getWorkerId(), db );
        dbHelper.close();

        Toast.makeText( getActivity(), "Unbookmarked.", Toast.LENGTH_LONG ).show();
    }

    @SuppressWarnings({
            "unused" })
    private boolean isAttachmentBookmarked( Attachment att )
    {
        Context appContext = getActivity().getApplicationContext();

        AuthenticationManager auth = new AuthenticationManager( appContext );

        Bookmark bm = attachmentToBookmark( att );

        MdoDatabaseHelper dbHelper = MdoDatabaseHelper.getInstance( appContext );
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The result is read before the helper is closed, then returned.
        boolean isBookmarked = MdoDatabaseQueryHelper.isBookmarked( bm, auth.getWorkerId(), db );
        dbHelper.close();

        return isBookmarked;
    }
}
