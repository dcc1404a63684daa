package pt.aldalor.utad_innovation

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView

import com.bumptech.glide.Glide

/**
 * Shows the image of the "ImagePath" extra over the whole screen; a tap closes it.
 */
class FullScreenImage : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.full_screen_image)
        val imageView = findViewById<ImageView>(R.id.full_image)
        Glide.with(this).load(intent.getStringExtra("ImagePath")).into(imageView)
        imageView.setOnClickListener { finish() }
    }
}
