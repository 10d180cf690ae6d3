package co.belrabex.hyperkyc.ui.face.detector
